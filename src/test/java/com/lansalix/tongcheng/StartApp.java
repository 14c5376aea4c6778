package com.lansalix.tongcheng;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/**
 * The start (see README): launches the app from its launcher intent under Robolectric, against the backend
 * stand-in, and prints what the main screen loaded and what the backend received.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() {
		BaseActivity activity = launch();
		waitFor(() -> call("install") != null && call("regid") != null);
		System.out.println("Main screen loaded: " + shadowOf(activity.wv).getLastLoadedUrl());
		synchronized (backend.calls) {
			for (String url : backend.calls) {
				System.out.println("Backend received: " + url);
			}
		}
	}
}
