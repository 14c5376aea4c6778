package com.lansalix.tongcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lansalix.tongcheng.configs.Urls;
import com.lansalix.tongcheng.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WeChatTest extends AppTestBase {
	@Test
	public void refreshBroadcastRegistersTheAppId() {
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		waitFor(() -> Urls.wxappid.equals(WXAPIFactory.registeredAppId));
	}

	@Test
	public void callbackToastsOpenidAndTheAuthCode() {
		Intent auth = new Intent().putExtra("wx_openid", "o1").putExtra("wx_type", 1).putExtra("wx_code", "c1");
		WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, auth).setup().get();
		assertTrue(ShadowToast.showedToast("openid = o1"));
		assertTrue(activity.isFinishing());
		// The code toast comes after the openid toast, so it is the latest one.
		assertEquals("code = c1", ShadowToast.getTextOfLatestToast());
	}
}
