package com.lansalix.tongcheng;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): launches the app from its launcher intent under Robolectric, against the backend
 * stand-in, and prints what the main screen loaded and what the backend received.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lansalix.tongcheng");
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();
		waitFor(() -> call("install") != null && call("regid") != null);
		System.out.println("Main screen loaded: " + shadowOf(activity.wv).getLastLoadedUrl());
		synchronized (backend.calls) {
			for (String url : backend.calls) {
				System.out.println("Backend received: " + url);
			}
		}
	}
}
