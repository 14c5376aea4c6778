package com.lansalix.tongcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lansalix.tongcheng.utils.Utils;
import com.lansalix.tongcheng.view.ProgressWebView;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends AppTestBase {
	private BaseActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lansalix.tongcheng");
		return Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();
	}

	@Test
	public void startLoadsSpaceReportsInstallThenLaunches() {
		BaseActivity activity = launch();
		String device = Utils.getsDeviceID(activity);
		for (int id : new int[] { R.id.wv, R.id.news_detail_refresh, R.id.iv_goBack, R.id.rg_choose,
				R.id.btn_webmessages, R.id.loadingswitch, R.id.webswitch, R.id.tryonnector, R.id.setwifi }) {
			assertNotNull(activity.findViewById(id));
		}
		assertEquals("http://ai.company.example/match/space.html?app=tong&version=1.2&device=" + device + "&_tf=13001",
				shadowOf(activity.wv).getLastLoadedUrl());
		waitFor(() -> call("install") != null && call("regid") != null);
		assertTrue(call("install").contains("device=" + device));
		assertTrue(call("install").contains("imei="));
		assertTrue(call("regid").contains("device=" + device));
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registeredAppId);
		assertNull(call("launch"));

		launch();
		waitFor(() -> call("launch") != null && call("update") != null);
		assertTrue(call("launch").contains("device=" + device));
	}
}
