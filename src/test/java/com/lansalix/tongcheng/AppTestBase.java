package com.lansalix.tongcheng;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against a fresh backend stand-in that the app reaches as its HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start();
	}

	@After
	public void stopBackend() throws Exception {
		backend.stop();
	}

	/** Starts the main screen as Android does, from the app's launcher intent. */
	public static BaseActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lansalix.tongcheng");
		return Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();
	}

	/** Does the page's part: the page calls a method of the view's statusNotifyJsInterface. */
	public static void callPage(BaseActivity activity, String method, Class<?> type, Object arg) throws Exception {
		Object js = shadowOf(activity.wv).getJavascriptInterface("statusNotifyJsInterface");
		Method m = js.getClass().getMethod(method, type);
		m.setAccessible(true);
		m.invoke(js, arg);
	}

	/** Lets the main looper run until the condition holds, as the app's threads and Volley post to it. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The first call the backend received for an App API name, or null. */
	protected String call(String api) {
		synchronized (backend.calls) {
			for (String url : backend.calls) {
				if (url.startsWith("https://www.company.example/app/andriod/" + api + "?")) {
					return url;
				}
			}
		}
		return null;
	}
}
