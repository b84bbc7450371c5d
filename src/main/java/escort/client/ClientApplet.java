package escort.client;

import escort.client.applet.ConsoleAppletLogger;
import escort.client.applet.ScriptableApplet;

/**
 * The ESCORT client applet, the class that the page's applet tag names.
 */
public class ClientApplet extends ScriptableApplet {
    private static final long serialVersionUID = 1L;

    @Override
    public void init() {
        setAppletLogger(new ConsoleAppletLogger(this));
        super.init();
    }
}
