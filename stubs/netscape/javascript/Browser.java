/*
 * Stand-in for a browser with the Java Plug-in: opens a page (a window with Rhino's standard
 * objects) running the given script, puts the applet on it as `applet`, then calls init() and
 * start(). The page's close() stops and destroys the applet and ends the program. Test code only.
 *
 * Usage: Browser <page script>, with escort.client.ClientApplet on the page
 */
package netscape.javascript;

import java.applet.Applet;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

public class Browser {
    /** Contexts whose Java objects take JavaScript objects as JSObject, as LiveConnect does */
    static final ContextFactory CONTEXTS = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setWrapFactory(new LiveConnect());
            return cx;
        }
    };

    public static void main(String[] args) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        open(new escort.client.ClientApplet(), script);
    }

    /**
     * Opens a page that runs the script, puts the applet on it and starts the applet.
     */
    public static void open(final Applet applet, final String script) {
        JSObject.inPage(cx -> {
            ScriptableObject window = cx.initStandardObjects();
            ScriptableObject.putProperty(window, "applet", Context.javaToJS(applet, window));
            ScriptableObject.putProperty(window, "close", new LambdaFunction(window, "close", 0,
                (c, scope, thisObj, args) -> {
                    applet.stop();
                    applet.destroy();
                    System.exit(0);
                    return null;
                }));
            JSObject.WINDOWS.put(applet, new JSObject(window));
            return cx.evaluateString(window, script, "page", 1, null);
        });
        applet.init();
        applet.start();
    }

    /**
     * Java values reach the page as LiveConnect hands them: strings, numbers and booleans as
     * JavaScript values, a JSObject as its JavaScript object; Java methods get JavaScript objects
     * as JSObject.
     */
    static class LiveConnect extends WrapFactory {
        LiveConnect() {
            setJavaPrimitiveWrap(false);
        }

        @Override
        public Object wrap(Context cx, Scriptable scope, Object obj, Class<?> staticType) {
            if (obj instanceof JSObject)
                return ((JSObject) obj).object;
            return super.wrap(cx, scope, obj, staticType);
        }

        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
            return new NativeJavaObject(scope, javaObject, staticType) {
                @Override
                public Object get(String name, Scriptable start) {
                    final Object member = super.get(name, start);
                    if (!(member instanceof Function))
                        return member;
                    return new LambdaFunction(start, name, 0, (c, scope, thisObj, args) -> {
                        Object[] javaArgs = args.clone();
                        for (int i = 0; i < javaArgs.length; i++)
                            if (javaArgs[i] instanceof Scriptable && !(javaArgs[i] instanceof Wrapper))
                                javaArgs[i] = new JSObject((Scriptable) javaArgs[i]);
                        return ((Function) member).call(c, scope, thisObj, javaArgs);
                    });
                }
            };
        }
    }
}
