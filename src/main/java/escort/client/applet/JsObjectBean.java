/*
 * Wraps an object of the browser's JSObject class, which is loaded by name at runtime, and
 * forwards member, slot, call and eval operations to it by reflection, so no compile-time
 * dependency on that class is needed. The class and each reflected Method are looked up on first
 * use and cached in static fields shared by all instances. A failed lookup is logged and raised as
 * an Error, and a failed forwarded call is logged and rethrown unchecked. Those error paths use
 * the static logger, so getWindow or setLogger should run before any other use.
 */
package escort.client.applet;

import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Provides JavaScript interaction through reflection on netscape.javascript.JSObject
 */
public class JsObjectBean {
    /**
     * JavaScript object wrapper class
     */
    private static final String JSOBJECT_CLASS_NAME = "netscape.javascript.JSObject";
    /**
     * Shared by every instance and read on each error path; getWindow replaces it on every call.
     */
    private static AppletLogger logger;
    /**
     * These fields act as caches filled by the getters below; null means the lookup has not
     * happened yet.
     */
    private static Class<?> jsObjectClass;
    private static Method getWindowMethod;
    private static Method getMemberMethod;
    private static Method setMemberMethod;
    private static Method getSlotMethod;
    private static Method setSlotMethod;
    private static Method callMethod;
    private static Method evalMethod;

    private final Object jsObject;

    public JsObjectBean(Object jsObject){
        // Any value that is not an instance of the loaded JSObject class is rejected, so the other
        // methods can assume jsObject has the right type.
        if (!isJsObject(jsObject))
            throw new ClassCastException(
                "Can't cast " + jsObject.getClass().getCanonicalName() + " to " + JSOBJECT_CLASS_NAME
            );

        this.jsObject = jsObject;
    }

    /**
     * Exposes raw JS object
     *
     * @return raw JS object
     */
    public Object getJsObject(){
        return this.jsObject;
    }

    /**
     * Checks if passed Object is a JS object
     *
     * @param object Object to check
     *
     * @return true if passed object is a JS object
     */
    public static boolean isJsObject(Object object){
        return (object != null) && getJsObjectClass().isInstance(object);
    }

    public static JsObjectBean getWindow(Applet applet, AppletLogger logger) {
        JsObjectBean.setLogger(logger);
        // getWindow is static, so the target passed to Method.invoke is ignored and the applet is
        // its only argument.
        Object windowJsObject = JsObjectBean.invoke(getGetWindowMethod(), getJsObjectClass(), applet);
        return new JsObjectBean(windowJsObject);
    }

    public Object getMember(String name){
        return JsObjectBean.invoke(getGetMemberMethod(), this.jsObject, name);
    }

    public void setMember(String name, Object member){
        JsObjectBean.invoke(getSetMemberMethod(), this.jsObject, name, member);
    }

    public Object getSlot(Integer index){
        return JsObjectBean.invoke(getGetSlotMethod(), this.jsObject, index);
    }

    public void setSlot(Integer index, Object value){
        JsObjectBean.invoke(getSetSlotMethod(), this.jsObject, index, value);
    }

    public Object call(String methodName, Object... args) {
        // Copy the arguments before handing them to JSObject.call
        Object[] argumentArray = Arrays.copyOf(args, args.length);
        // The copied array is passed as a single varargs element, so Method.invoke receives
        // exactly two arguments, matching call(String, Object[]); for example, call("onSuccess",
        // r) invokes with ("onSuccess", [r]).
        return JsObjectBean.invoke(getCallMethod(), this.jsObject, methodName, argumentArray);
    }

    public Object eval(String expression) {
        return JsObjectBean.invoke(getEvalMethod(), this.jsObject, expression);
    }

    private static <T> T invoke(Method method, Object object, Object... args) {
        try {
            // The unchecked cast means a caller expecting the wrong type gets a ClassCastException
            // at its own assignment, not here.
            return (T) method.invoke(object, args);

        } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
            logger.log(
                "Failed to invoke JavaScript object method: " + e.getMessage(),
                AppletLogger.ERROR
            );

            // Of the three caught types, only IllegalArgumentException is a RuntimeException, so
            // it is rethrown unchanged; the other two, including InvocationTargetException
            // carrying the JavaScript-side exception as its cause, are wrapped with the method
            // name and target.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;

            throw new RuntimeException(
                "Method invocation failed for " + method.getName() + ", "
                    + e.getMessage() + ", " + e.getClass().getCanonicalName() + ", " + object
            , e);
        }
    }

    /**
     * static JSObject getWindow(Applet);
     *
     * @return JSObject.class.getMethod("getWindow", Applet.class)
     */
    private static Method getGetWindowMethod() {
        if (getWindowMethod == null)
            getWindowMethod = getMethod("getWindow", Applet.class);

        return getWindowMethod;
    }

    /**
     * JSObject.getMember(String)
     *
     * @return JSObject.class.getMethod("getMember", String.class)
     */
    private static Method getGetMemberMethod() {
        if (getMemberMethod == null)
            getMemberMethod = getMethod("getMember", String.class);

        return getMemberMethod;
    }

    /**
     * JSObject.setMember(String, Object)
     *
     * @return JSObject.class.getMethod("setMember", String.class, Object.class)
     */
    private static Method getSetMemberMethod() {
        if (setMemberMethod == null)
            setMemberMethod = getMethod("setMember", String.class, Object.class);

        return setMemberMethod;
    }

    /**
     * JSObject.getSlot(int)
     *
     * @return JSObject.class.getMethod("getSlot", int.class)
     */
    private static Method getGetSlotMethod() {
        // The lookup uses primitive int, so the Integer given to getSlot is unboxed by
        // Method.invoke; a null index would be rejected with IllegalArgumentException.
        if (getSlotMethod == null)
            getSlotMethod = getMethod("getSlot", int.class);

        return getSlotMethod;
    }

    /**
     * JSObject.setSlot(int, Object)
     *
     * @return JSObject.class.getMethod("setSlot", int.class, Object.class)
     */
    private static Method getSetSlotMethod() {
        if (setSlotMethod == null)
            setSlotMethod = getMethod("setSlot", int.class, Object.class);

        return setSlotMethod;
    }

    /**
     * JSObject.call(String, Object...)
     *
     * @return JSObject.class.getMethod("call", String.class, Object[].class)
     */
    private static Method getCallMethod() {
        if (callMethod == null)
            callMethod = getMethod("call", String.class, Object[].class);

        return callMethod;
    }

    /**
     * JSObject.eval(String)
     *
     * @return JSObject.class.getMethod("eval", String.class)
     */
    private static Method getEvalMethod() {
        if (evalMethod == null)
            evalMethod = getMethod("eval", String.class);

        return evalMethod;
    }

    /**
     * catch Exception does not cover the Error from getJsObjectClass, so that failure passes
     * straight through, already logged once.
     */
    private static Method getMethod(String name, Class<?>... types) {
        try {
            return getJsObjectClass().getMethod(name, types);

        } catch (Exception e) {
            logger.log(
                "JavaScript object method signature not recognized: "+ e.getMessage(),
                AppletLogger.ERROR
            );

            // Raised as an Error so that callers catching Exception do not absorb a signature
            // mismatch and continue.
            throw new Error("JSObject." + name + " signature is not recognized. Can't continue.", e);
        }
    }

    private static Class<?> getJsObjectClass() {
        if (jsObjectClass == null) {
            try {
                // Class.forName resolves the name through this class's own loader; the result
                // stays cached, so later calls skip the lookup.
                jsObjectClass = Class.forName(JSOBJECT_CLASS_NAME);

            } catch (ClassNotFoundException e) {
                logger.log(
                    "JavaScript class not recognized: " + e.getMessage(),
                    AppletLogger.ERROR
                );

                throw new Error("Can't find class " + JSOBJECT_CLASS_NAME, e);
            }
        }

        return jsObjectClass;
    }

    public static AppletLogger getLogger() {
        return logger;
    }

    public static void setLogger(AppletLogger logger) {
        JsObjectBean.logger = logger;
    }
}
