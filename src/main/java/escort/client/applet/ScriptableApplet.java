package escort.client.applet;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The base class for ESCORT client applet.
 */
public abstract class ScriptableApplet extends Applet{
	private static final long serialVersionUID = 5633828579930761145L;
	private static final Object LOCK = new Object();
	private static volatile ScheduledExecutorService threadPool = null;
	/**
	 * Exposed methods are stored per concrete applet class, scanned once and shared by all
	 * instances of that class.
	 */
	private static final Map<Class<?>,  Map<String, Method>> EXPOSED_METHOD_MAP = new ConcurrentHashMap<Class<?>, Map<String, Method>>();

	private AppletLogger logger;
	private final Map<String, Method> instanceMethodMap = new HashMap<String, Method>();
	private JsObjectBean browserObject;

	@Override
	public void init() {
		super.init();

		Class<?> clazz = this.getClass();

		// This is double-checked: the lock is taken only on a class's first init, and the second
		// lookup stops two threads from scanning the same class twice.
		Map<String, Method> methodMap = EXPOSED_METHOD_MAP.get(clazz);
		if (methodMap == null) {
			synchronized (LOCK) {
				methodMap = EXPOSED_METHOD_MAP.get(clazz);

				if (methodMap == null) {
					// getMethods includes inherited public methods, so getRegisteredMethods, ping
					// and test are always registered. Keys are names only: among annotated
					// overloads one survives, and which one follows the unspecified getMethods
					// order.
					methodMap = new HashMap<String, Method>();

					// Scan methods
					for (Method method: clazz.getMethods())
						registerMethod(method, methodMap);

					EXPOSED_METHOD_MAP.put(clazz, methodMap);
				}
			}
		}

		// Copy the exposed methods into this instance
		instanceMethodMap.putAll(methodMap);

		// Call JavaScript onLoad
		final String className = this.getClass().getCanonicalName();

		// This runs on the pool, so init returns without waiting for the page's onLoad callback.
		ScriptableApplet.getThreadPool().submit(new Runnable() {
			public void run() {
				// For example, "escort.client.FooApplet" leads to the JavaScript call
				// applet_escort_client_FooApplet_onLoad().
				String classId = className.replaceFirst("\\.class$", "").replaceAll("\\.", "_");
				String onLoadCallbackMethodName = "applet_" + classId + "_onLoad";

				JsObjectBean window = JsObjectBean.getWindow(
					ScriptableApplet.this,
					ScriptableApplet.this.getAppletLogger()
				);

				window.eval(onLoadCallbackMethodName + "()");
			}
		});
	}

	/**
	 * Collects exposed methods of the applet
	 *
	 * @return a String array - the applet's methods, exposed for use from the browser.
	 */
	@ExposedAppletMethod
	public String[] getRegisteredMethods() {
		Set<String> methodSet = this.instanceMethodMap.keySet();

		return methodSet.toArray(new String[this.instanceMethodMap.size()]);
	}

	/**
	 * Returns Double(1) (not the primitive double)
	 */
	@ExposedAppletMethod
	public final Double ping(){
		return 1D;
	}

	/**
	 * Initializes browserObject and runs 'onBrowserObjectInit' in a separate thread.
	 *
	 * @param browserObject - will be processed by JsObjectBean class.
	 *
	 * @see JsObjectBean
	 */
	public final void setBrowserObject(Object browserObject){
		// A non-JSObject argument throws here, before onBrowserObjectInit is scheduled.
		this.browserObject = new JsObjectBean(browserObject);

		ScriptableApplet.getThreadPool().submit(new Runnable() {
			public void run() {
				ScriptableApplet.this.onBrowserObjectInit();
			}
		});
	}

	/**
	 * Stub method for temporal tests
	 */
	@ExposedAppletMethod
	public void test(){
	}

	/**
	 * @return the JsObjectBean
	 */
	public JsObjectBean getBrowserObject() {
		return browserObject;
	}

	/**
	 * Hook run in a worker thread after the browser object has been set. Does nothing by default.
	 */
	protected void onBrowserObjectInit(){
		/* do nothing */
	}

	/**
	 * Invokes the browserObject method.
	 *
	 * @param methodName - name of the browserObject method to execute.
	 * @param args - array of the callback arguments.
	 */
	protected void invokeInBrowser(String methodName, Object... args){
		if (browserObject != null)
			browserObject.call(methodName, args);
	}

	/**
	 * Adds the method to the map if it is annotated with ExposedAppletMethod.
	 *
	 * @param method - method to add
	 * @param methodMap - map of name-method to add to
	 */
	private void registerMethod(Method method, Map<String, Method> methodMap) {
		// Check if method is exposed
		if (!method.isAnnotationPresent(ExposedAppletMethod.class))
			return;

		// Register method
		methodMap.put(method.getName(), method);
	}

	/**
	 * Invoke exposed applet's methods in a separate thread. If it's registered.
	 *
	 * @param methodName - name of the method to invoke.
	 * @param callbackJsObject - an applet's callback.
	 * @param input - input data passed to a method.
	 */
	public final void invokeMethod(String methodName, Object callbackJsObject, Object input) {
		// This looks in the per-instance copy filled in init; before init every name is unknown.
		Method method = instanceMethodMap.get(methodName);

		if (method == null) {
			// An unknown name is reported to the callback first and then also thrown to the
			// JavaScript caller.
			new AppletCallbackWrapper(callbackJsObject)
				.onFailure("Applet doesn't have/expose method '" + methodName + "'");

			throw new RuntimeException("Applet doesn't have/expose method '" + methodName + "'");
		}

		// The method runs on the shared pool, so invokeMethod returns before the result exists;
		// the result reaches the page only through the callback.
		Runnable runnable = new RunnableExposedMethod(this, method, callbackJsObject, input, this.getAppletLogger());

		ScriptableApplet.getThreadPool().execute(runnable);
	}

	/**
	 * Gets a user space thread pool of HALF the system cpu count with the minimum of 2 size.
	 * The pool is singleton per JVM.
	 *
	 * @return threadPool
	 */
	protected static ScheduledExecutorService getThreadPool() {
		// The volatile field is read once into a local so the fast path takes no lock. LOCK also
		// guards the method-map scan in init.
		ScheduledExecutorService currentThreadPool = ScriptableApplet.threadPool;
		if (currentThreadPool == null) {
			synchronized (ScriptableApplet.LOCK) {
				if (ScriptableApplet.threadPool == null) {
					int cpuCount = Runtime.getRuntime().availableProcessors();
					// The pool uses half the processors with a minimum of 2: 8 processors give 4
					// threads, and 1 to 3 processors give 2.
					int workerThreadCount = cpuCount >> 1;
					if (workerThreadCount < 2)
						workerThreadCount = 2;

					ScriptableApplet.threadPool = currentThreadPool = Executors.newScheduledThreadPool(workerThreadCount);
				}
			}
		}

		return currentThreadPool;
	}

	/**
	 * Log messages.
	 *
	 * @param text - the message
	 * @param level - the log level
	 */
	public final void log(String text, char level) {
		if (logger != null)
			logger.log(text, level);
	}

	/**
	 * Sets the applet's logger.
	 *
	 * @param appletLogger
	 */
	public void setAppletLogger(AppletLogger appletLogger) {
		logger = appletLogger;
	}

	/**
	 * Gets the applet's logger.
	 *
	 * @return the applet's logger
	 */
	protected AppletLogger getAppletLogger() {
		return this.logger;
	}

	/**
	 * Runs an exposed applet method and reports the result to the callback
	 */
	static class RunnableExposedMethod implements Runnable {
		private final Object callingApplet;
		private final Method method;
		private final Object callbackJsObject;
		private final Object input;
		private final AppletLogger logger;

		public RunnableExposedMethod(Object callingApplet, Method method, Object callbackJsObject, Object input, AppletLogger logger) {
			super();
			this.callingApplet = callingApplet;
			this.method = method;
			this.callbackJsObject = callbackJsObject;
			this.input = input;
			this.logger = logger;
		}

		/**
		 * {@inheritDoc}
		 */
		public void run() {
			AppletCallbackWrapper callbackWrapper = new AppletCallbackWrapper(
				this.callbackJsObject
			);

			// input must be a JSObject carrying "count" plus members "0" to "count-1", one per
			// parameter.
			JsObjectBean inputBean = new JsObjectBean(input);
			Integer passedCount = ((Number) inputBean.getMember("count")).intValue();
			Integer declaredCount = method.getParameterTypes().length;

			// A mismatch is reported to onFailure and then thrown in the worker thread.
			if (!passedCount.equals(declaredCount)) {
				String countMessage = "Number of passed arguments (" + passedCount + ") "
					+ "doesn't match method signature (" + declaredCount + ")";
				callbackWrapper.onFailure(countMessage);
				throw new RuntimeException(countMessage);
			}

			Object[] inputArguments = new Object[passedCount];

			for (int index = 0; index < passedCount; index++) {
				Object inputArgument = inputBean.getMember(Integer.toString(index));
				// JSObject arguments arrive wrapped in JsObjectBean, so an exposed method taking
				// one must declare a JsObjectBean or Object parameter.
				inputArguments[index] = updateArgumentType(inputArgument);
			}

			try {
                Object result = method.invoke(callingApplet, inputArguments);

                // The return value goes to onSuccess as is, including null from a void method.
                callbackWrapper.onSuccess(result);

            } catch (Exception e) {
            	String errorMessage =
            		"Failed to invoke applet method '"
            		+ callingApplet.getClass().getCanonicalName() + "."
            		+ method.getName()
            		+ "'\n" + e.getMessage()
            	;

				// Only failures of the invoke itself reach this handler, including exceptions
				// thrown by the method; they are logged, when a logger is set, and sent to onFailure.
				if (this.logger != null)
					this.logger.log(errorMessage, AppletLogger.ERROR);

				callbackWrapper.onFailure(errorMessage);
            }
		}

		/**
		 * Will wrap passed value in a JsObjectBean if it is a JS object
		 *
		 * @param value
		 * @return original value or new JsObjectBean(value)
		 */
		private Object updateArgumentType(Object value){
			// Cast to JavaScript object
			if (JsObjectBean.isJsObject(value))
				return new JsObjectBean(value);

			return value;
		}
	}
}
