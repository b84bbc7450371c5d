/*
 * Checks the client applet as its page's JavaScript sees it, by opening TestApplet with PAGE
 * through Browser.open. The page's onLoad function, its callback object and the recording logger
 * all add to one queue, results, which next() polls, so each test consumes values in the order
 * they were added. openPage takes the first queued value before swapping in the recorder, so
 * logged lines and callback results then interleave in the same queue.
 */
package escort.client.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import escort.client.ClientApplet;
import netscape.javascript.Browser;

/**
 * The client applet on a page of the stand-in browser, driven by the page's JavaScript.
 */
public class ScriptableAppletTest {
    /**
     * The client applet with an exposed method that takes an argument and one that throws. The
     * page and its callbacks put what they get into results.
     */
    public static class TestApplet extends ClientApplet {
        private static final long serialVersionUID = 1L;
        /**
         * Unbounded, and filled from both the page's script and the Java side; only next() takes
         * from it.
         */
        public final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

        @ExposedAppletMethod
        public Object echo(Object argument) {
            return argument;
        }

        @ExposedAppletMethod
        public void fail() {
            throw new IllegalStateException("broken");
        }

        /**
         * Lets the setBrowserObject test see that the applet can call back: its text arrives
         * through the page's ready function.
         */
        @Override
        protected void onBrowserObjectInit() {
            invokeInBrowser("ready", "browser object set");
        }
    }

    /**
     * The onLoad name spells TestApplet's canonical name with dots as underscores; the init test
     * expects it to run and queue the method list first. onFailure prefixes 'failure: ' so
     * failures can be told apart from results.
     */
    private static final String PAGE =
        "function applet_escort_client_applet_ScriptableAppletTest_TestApplet_onLoad() {\n"
        + "    applet.results.add(applet.getRegisteredMethods());\n"
        + "}\n"
        + "var callback = {\n"
        + "    onSuccess: function (result) { applet.results.add(result); },\n"
        + "    onFailure: function (message) { applet.results.add('failure: ' + message); }\n"
        + "};\n";

    private final TestApplet applet = new TestApplet();
    /**
     * Logs as "level: message" into results; showError does nothing.
     */
    private final AppletLogger recorder = new AppletLogger() {
        public void log(String message, char level) {
            applet.results.add(level + ": " + message);
        }

        public void showError(String errorMessage) {
        }
    };
    private Object loaded;
    private JsObjectBean window;

    @Before
    public void openPage() throws Exception {
        Browser.open(applet, PAGE);
        // The logger is set only after open, because ClientApplet.init installs its own console
        // logger and would replace the recorder.
        loaded = next();
        applet.setAppletLogger(recorder);
        window = JsObjectBean.getWindow(applet, recorder);
    }

    @Test
    public void initCallsOnLoadWhichListsTheExposedMethods() {
        // Sorting makes the check independent of listing order; three expected names are not
        // declared in TestApplet, so they come from its superclasses.
        String[] methods = (String[]) loaded;
        Arrays.sort(methods);
        assertEquals(Arrays.asList("echo", "fail", "getRegisteredMethods", "ping", "test"), Arrays.asList(methods));
    }

    @Test
    public void pingAnswersOne() {
        // The answer arrives through eval as a JavaScript number, hence the Double 1.0.
        assertEquals(1.0, window.eval("applet.ping()"));
    }

    @Test
    public void invokeMethodPassesArgumentsAndTheResultToOnSuccess() throws Exception {
        // The argument object gives count, then one slot per argument; slot 0 reaches echo and
        // comes back through onSuccess as a JsObjectBean.
        window.eval("applet.invokeMethod('echo', callback, {count: 1, 0: {name: 'page'}})");

        JsObjectBean echoed = (JsObjectBean) next();
        assertEquals("page", echoed.getMember("name"));
    }

    @Test
    public void invokeMethodReportsFailures() throws Exception {
        window.eval("applet.invokeMethod('fail', callback, {count: 0})");
        // Only prefixes are compared, since more text follows the newline; the logger gets the
        // error before the callback does.
        String error = "Failed to invoke applet method '" + TestApplet.class.getCanonicalName() + ".fail'\n";
        assertTrue(((String) next()).startsWith(AppletLogger.ERROR + ": " + error));
        assertTrue(((String) next()).startsWith("failure: " + error));

        // An unknown name is reported to onFailure and also thrown into the page, so 'failure' is
        // queued before 'thrown'.
        window.eval("try { applet.invokeMethod('nope', callback, {count: 0}); }"
            + " catch (e) { applet.results.add('thrown'); }");
        assertEquals("failure: Applet doesn't have/expose method 'nope'", next());
        assertEquals("thrown", next());

        // count 0 for the one-parameter echo: run throws, after onFailure gets the mismatch
        // message.
        Runnable wrongCount = new ScriptableApplet.RunnableExposedMethod(applet,
            TestApplet.class.getMethod("echo", Object.class), window.getMember("callback"),
            window.eval("({count: 0})"), recorder);
        assertThrows(RuntimeException.class, wrongCount::run);
        assertEquals("failure: Number of passed arguments (0) doesn't match method signature (1)", next());

        // With a null logger the failure still reaches the callback, and run does not throw; no
        // log line is queued first.
        Runnable withoutLogger = new ScriptableApplet.RunnableExposedMethod(applet,
            TestApplet.class.getMethod("fail"), window.getMember("callback"), window.eval("({count: 0})"), null);
        withoutLogger.run();
        assertTrue(((String) next()).startsWith("failure: " + error));
    }

    @Test
    public void setBrowserObjectLetsTheAppletCallThePage() throws Exception {
        window.eval("applet.setBrowserObject({ready: function (text) { applet.results.add(text); }})");

        assertEquals("browser object set", next());
    }

    @Test
    public void jsObjectBeanReachesThePageAndLogsWhatFails() throws Exception {
        window.setMember("count", 2);
        window.eval("function twice(n) { return 2 * n; }");
        assertEquals(8, ((Number) window.call("twice", 4)).intValue());
        assertEquals(3, ((Number) window.eval("count + 1")).intValue());

        // Setting slot 1 leaves slot 0 unset, and undefined comes back as null.
        JsObjectBean array = new JsObjectBean(window.eval("[]"));
        array.setSlot(1, "b");
        assertEquals("b", array.getSlot(1));
        assertNull(array.getSlot(0));

        assertThrows(ClassCastException.class, () -> new JsObjectBean("not a JavaScript object"));

        // The call throws and also logs an ERROR line.
        assertThrows(RuntimeException.class, () -> window.call("missing"));
        assertTrue(((String) next()).startsWith(AppletLogger.ERROR + ": Failed to invoke JavaScript object method"));
    }

    private Object next() throws InterruptedException {
        // Returns null after 5 seconds with nothing queued, so a missing value fails an assertion
        // instead of hanging.
        return applet.results.poll(5, TimeUnit.SECONDS);
    }
}
