/*
 * Robolectric tests of the main screen: each launches BaseActivity from the launcher intent, then
 * drives its views, key events or web view clients directly and checks the shadows and the
 * requests the backend recorded. They cover the start-up reports, tab and top-bar navigation, the
 * back-key exit rule, the network-error view, page lifecycle with token saving and polling, the
 * load-error fallback page and the picture-upload chooser.
 */
package com.lansalix.tongcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.lansalix.tongcheng.utils.Utils;
import com.lansalix.tongcheng.view.WebChromeClient;
import com.lansalix.tongcheng.view.WebVIewClientDefault;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

public class MainScreenTest extends AppTestBase {
	@Test
	public void startLoadsSpaceReportsInstallThenLaunches() {
		// Giving the phone a line number lets the test find it inside the install report and check
		// that no log line contains it.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("13800138000");
		BaseActivity activity = launch();
		String device = Utils.getsDeviceID(activity);
		for (int id : new int[] { R.id.wv, R.id.news_detail_refresh, R.id.iv_goBack, R.id.rg_choose,
				R.id.btn_webmessages, R.id.loadingswitch, R.id.webswitch, R.id.tryonnector, R.id.setwifi }) {
			assertNotNull(activity.findViewById(id));
		}
		// The first page load already includes the persisted device id, read back here through
		// Utils.
		assertEquals("https://ai.company.example/match/space.html?app=tong&version=1.2&device=" + device + "&_tf=13001",
				shadowOf(activity.wv).getLastLoadedUrl());
		// Reports go out through Volley, so the test idles the main looper until the backend has
		// seen both.
		waitFor(() -> call("install") != null && call("regid") != null);
		assertTrue(call("install").contains("device=" + device));
		assertTrue(call("install").contains("imei=null,null,13800138000,"));
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg.contains("13800138000"));
		}
		assertTrue(call("regid").contains("device=" + device));
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registeredAppId);
		assertTrue(ShadowLog.getLogsForTag("JPushInterface").get(0).msg.startsWith("init"));
		// A first start reports install, not launch; the launch and update calls appear only on
		// the second start, which reuses the saved preferences.
		assertNull(call("launch"));

		launch();
		waitFor(() -> call("launch") != null && call("update") != null);
		assertTrue(call("launch").contains("device=" + device));
	}

	@Test
	public void tabsClearHistoryAndLoadTheirPages() {
		BaseActivity activity = launch();
		String[] pages = { "match/space.html?", "match/search.html?", "user/messages.html?", "profile?app=andriod" };
		int[] tabs = { R.id.btn_webspace, R.id.btn_websearch, R.id.btn_webmessages, R.id.btn_webprofile };
		// Each tab click loads its own page; after the switches, the web view history has been
		// cleared.
		for (int i = 0; i < tabs.length; i++) {
			activity.findViewById(tabs[i]).performClick();
			assertTrue(shadowOf(activity.wv).getLastLoadedUrl().startsWith("https://ai.company.example/" + pages[i]));
		}
		assertTrue(shadowOf(activity.wv).wasClearHistoryCalled());
	}

	@Test
	public void topBarReloadsAndGoesBackOnlyWhenItCan() {
		BaseActivity activity = launch();
		ShadowWebView web = shadowOf(activity.wv);
		activity.findViewById(R.id.news_detail_refresh).performClick();
		assertEquals(1, web.getReloadInvocations());
		activity.findViewById(R.id.iv_goBack).performClick();
		// With no history the back arrow does nothing; it calls goBack only once the view reports
		// it can go back.
		assertEquals(0, web.getGoBackInvocations());
		web.setCanGoBack(true);
		activity.findViewById(R.id.iv_goBack).performClick();
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void backKeyGoesBackThenAsksTwiceAndResetsAfterThreeSeconds() throws Exception {
		BaseActivity activity = launch();
		shadowOf(activity.wv).setCanGoBack(true);
		// Back first moves through web history; with none left it only shows the press-again
		// toast.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowOf(activity.wv).getGoBackInvocations());
		shadowOf(activity.wv).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// Waiting 3.3 s passes the 3 s window, so the next press starts over with a toast instead
		// of exiting; only a second press inside the window finishes the activity.
		Thread.sleep(3300);
		ShadowToast.reset();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(activity.isFinishing());
		// Keys other than back are not consumed, so onKeyDown returns false.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void networkErrorViewReloadsAndOpensSettings() {
		BaseActivity activity = launch();
		// The retry button reloads the page and the Wi-Fi button opens system settings.
		activity.findViewById(R.id.tryonnector).performClick();
		assertEquals(1, shadowOf(activity.wv).getReloadInvocations());
		activity.findViewById(R.id.setwifi).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void pageLifeShowsLoadingClearsHistoryAndKeepsTheToken() {
		BaseActivity activity = launch();
		WebVIewClientDefault client = (WebVIewClientDefault) shadowOf(activity.wv).getWebViewClient();
		ViewSwitcher loading = (ViewSwitcher) activity.findViewById(R.id.loadingswitch);
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(android.app.AlarmManager.class));
		ShadowLog.clear();

		// Loading shows child 1 of the switcher and finishing returns to child 0, with network
		// images unblocked again. A page without a token schedules no alarm and leaves the token
		// empty.
		client.onPageStarted(activity.wv, "http://ai.company.example/pass/age", null);
		assertEquals(1, loading.getDisplayedChild());
		client.onPageFinished(activity.wv, "http://ai.company.example/pass/age");
		assertEquals(0, loading.getDisplayedChild());
		assertTrue(!activity.wv.getSettings().getBlockNetworkImage());
		assertTrue(ShadowLog.getLogsForTag("StatService").get(0).msg.contains("registerUser"));
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals("", Utils.getUserToken(activity));

		// A finished URL with a token stores it and schedules polling whose intent carries it, and
		// history is cleared.
		client.onPageFinished(activity.wv, "http://ai.company.example/user/messages.html?app=tong&token=t42");
		assertTrue(shadowOf(activity.wv).wasClearHistoryCalled());
		assertEquals("t42", Utils.getUserToken(activity));
		assertEquals("t42", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
				.getStringExtra("token"));

		// Returning true means the client loaded the URL in the same view itself.
		assertTrue(client.shouldOverrideUrlLoading(activity.wv, "http://ai.company.example/match/baodao"));
		assertEquals("http://ai.company.example/match/baodao", shadowOf(activity.wv).getLastLoadedUrl());
		WebChromeClient chrome = activity.wv.getProgressChromeClient();
		// Progress below 100 shows the bar at that value; 100 hides it.
		chrome.onProgressChanged(activity.wv, 40);
		assertEquals(View.VISIBLE, activity.wv.progressbar.getVisibility());
		assertEquals(40, activity.wv.progressbar.getProgress());
		chrome.onProgressChanged(activity.wv, 100);
		assertEquals(View.GONE, activity.wv.progressbar.getVisibility());
	}

	/** A real web view hands out its UI thread's handler; Robolectric's stubbed one hands out null. */
	@Implements(WebView.class)
	public static class ShadowUiWebView extends ShadowWebView {
		/**
		 * Handing out a main-looper handler lets anything posted through the web view run when the
		 * test idles the main looper.
		 */
		@Implementation
		protected Handler getHandler() {
			return new Handler(Looper.getMainLooper());
		}
	}

	@Test
	@Config(shadows = ShadowUiWebView.class)
	public void loadErrorShowsLoginPageAndToastsTheCode() throws Exception {
		BaseActivity activity = launch();
		shadowOf(activity.wv).getWebViewClient().onReceivedError(activity.wv, -2, "host lookup", "http://x/");
		assertEquals("file:///android_asset/login.html", shadowOf(activity.wv).getLastLoadDataWithBaseURL().baseUrl);
		callPage(activity, "notifyRequestStatus", int.class, 200);
		waitFor(() -> "连接失败(-2)".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pictureUploadHandsThePickedOrCroppedImageBack() {
		BaseActivity activity = launch();
		WebChromeClient chrome = activity.wv.getProgressChromeClient();
		// Starting from Uri.EMPTY makes a null delivered on cancel distinguishable from no call at
		// all.
		AtomicReference<Uri> got = new AtomicReference<Uri>(Uri.EMPTY);
		ValueCallback<Uri> callback = got::set;

		chrome.openFileChooser(callback, "image/*");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("上传头像", shadowOf(dialog).getTitle().toString());
		assertEquals("拍照上传", shadowOf(dialog).getItems()[1].toString());
		// Item 0 opens a picker for the image type; its result URI goes straight to the callback.
		shadowOf(dialog).clickOnItem(0);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Uri picked = Uri.parse("content://media/external/images/1");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, got.get());

		chrome.openFileChooser(callback, "image/*");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 starts the camera; a successful shot leads to a crop request, and the cropped
		// file's URI is handed back.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(Uri.parse("file:///sdcard/temp.jpg"), got.get());

		chrome.openFileChooser(callback, "image/*");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Cancelling the picker hands back null, so the page's upload callback is still answered.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertNull(got.get());
	}
}
