package escort.client.applet;

import java.applet.Applet;
import java.awt.Label;

/**
 * Applet logger that writes to the Java console and shows crit errors in the applet itself.
 */
public class ConsoleAppletLogger implements AppletLogger {
    private final Applet applet;

    public ConsoleAppletLogger(Applet applet){
        this.applet = applet;
    }

    /**
     * Writes "[level] message" to System.err for errors and warnings, to System.out otherwise.
     */
    public void log(String message, char level){
        if (level == ERROR || level == WARN)
            System.err.println("[" + level + "] " + message);
        else
            System.out.println("[" + level + "] " + message);
    }

    /**
     * Adds the message to the applet as a label.
     */
    public void showError(String errorMessage){
        this.applet.add(new Label(errorMessage));
        this.applet.validate();
    }
}
