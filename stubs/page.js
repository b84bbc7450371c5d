// The example page: the stand-in browser (netscape.javascript.Browser) runs it with the applet on it.
var out = java.lang.System.out;

function applet_escort_client_ClientApplet_onLoad() {
    out.println("Registered methods: " + java.util.Arrays.toString(applet.getRegisteredMethods()));

    applet.invokeMethod("ping", {
        onSuccess: function (answer) {
            out.println("ping answered " + answer);
            close();
        },
        onFailure: function (message) {
            out.println("ping failed: " + message);
            close();
        }
    }, { count: 0 });
}
