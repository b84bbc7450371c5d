/*
 * Stand-in for the Java Plug-in's LiveConnect class netscape.javascript.JSObject, with the members
 * that the project calls. Each instance is a JavaScript object of a page that Browser opened; the
 * page's JavaScript runs in Rhino. Test code only: it is never part of the product.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class JSObject {
    /** The page's script thread: calls into a page are taken one at a time, whatever thread makes them. */
    static final Object SCRIPT_THREAD = new Object();
    /** The window of each applet's page */
    static final Map<Applet, JSObject> WINDOWS = new ConcurrentHashMap<Applet, JSObject>();

    final Scriptable object;

    JSObject(Scriptable object) {
        this.object = object;
    }

    public static JSObject getWindow(Applet applet) {
        return WINDOWS.get(applet);
    }

    public Object getMember(final String name) {
        return inPage(cx -> ScriptRuntime.getObjectElem(object, name, cx));
    }

    public void setMember(final String name, final Object value) {
        inPage(cx -> ScriptRuntime.setObjectElem(object, name, Context.javaToJS(value, object), cx));
    }

    public Object getSlot(final int index) {
        return inPage(cx -> ScriptRuntime.getObjectIndex(object, index, cx));
    }

    public void setSlot(final int index, final Object value) {
        inPage(cx -> ScriptRuntime.setObjectIndex(object, index, Context.javaToJS(value, object), cx));
    }

    public Object call(final String methodName, final Object[] args) {
        return inPage(cx -> {
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                jsArgs[i] = Context.javaToJS(args[i], object);
            return ScriptableObject.callMethod(cx, object, methodName, jsArgs);
        });
    }

    public Object eval(final String expression) {
        return inPage(cx -> cx.evaluateString(object, expression, "eval", 1, null));
    }

    /** Runs the action in the page and hands its value back as LiveConnect does. */
    static Object inPage(ContextAction<Object> action) {
        synchronized (SCRIPT_THREAD) {
            return toJava(Browser.CONTEXTS.call(action));
        }
    }

    /**
     * A JavaScript object or array becomes a JSObject, a string a String, undefined null; a Java
     * object is unwrapped; numbers, booleans and null pass as they are.
     */
    static Object toJava(Object value) {
        if (value instanceof Wrapper)
            return ((Wrapper) value).unwrap();
        if (value instanceof Scriptable)
            return new JSObject((Scriptable) value);
        if (value instanceof CharSequence)
            return value.toString();
        return value == Undefined.instance ? null : value;
    }
}
