package escort.client.applet;

/**
 * A null callback object leaves the wrapper empty, so onSuccess and onFailure do nothing. A
 * non-null object that is not a JSObject makes the constructor throw ClassCastException.
 */
class AppletCallbackWrapper {
    private JsObjectBean callbackWrapper;

    /**
     * Wraps a javascript object passed to an applet into a helper class for easier callbacks
     * @param callbackWrapperJsObject
     */
    public AppletCallbackWrapper(Object callbackWrapperJsObject){
        if (callbackWrapperJsObject != null)
            this.callbackWrapper = new JsObjectBean(callbackWrapperJsObject);
    }

    /**
     * Invokes .onSuccess() JavaScript method on a wrapped callback object.
     * @param result parameter to send to the .onSuccess() method
     */
    public void onSuccess(Object result){
        if (this.callbackWrapper != null)
            this.callbackWrapper.call("onSuccess", result);
    }

    /**
     * Invokes .onFailure() JavaScript method on a wrapped callback object.
     * @param result parameter to send to the .onFailure() method (string)
     */
    public void onFailure(String result){
        if (this.callbackWrapper != null)
            this.callbackWrapper.call("onFailure", result);
    }
}
