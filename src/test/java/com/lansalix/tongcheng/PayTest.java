/*
 * Tests of payment started from the page: the page's paytype call passes an order path, which the
 * app fetches from the backend and then, by its payment value, hands to AliPay, WeChat or a plugin
 * activity with its own password keyboard. A successful payment loads the result page for the
 * order id. The tests also cover fetch and parameter failures and the keyboard's shuffling, length
 * limits, clearing and encrypted output.
 */
package com.lansalix.tongcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.PopupWindow;

import com.alipay.android.app.sdk.AliPay;
import com.brinetec.android.plugin.BrinetecPluginLoadingActivity;
import com.brinetec.android.plugin.PluginResources;
import com.brinetec.android.plugin.bridge.JsBridge;
import com.brinetec.android.plugin.keyboard.PasswordKeyboard;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTestBase {
	/**
	 * Result page prefix; tests append the order id and the same suffix the start page carries.
	 */
	private static final String SHOW = "https://ai.company.example/pay/show.html?app=tong&version=1.2&order=";

	@After
	public void unpay() {
		// The paid flag is static, so it is reset after each test to keep later tests unpaid.
		AliPay.setPaid(false);
	}

	private static void paytype(BaseActivity activity, String payurl) throws Exception {
		callPage(activity, "paytype", String.class, payurl);
	}

	private static PopupWindow keyboard() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static Button key(PopupWindow keyboard, String name) {
		return (Button) keyboard.getContentView().findViewById(RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(name, "id", "com.lansalix.tongcheng"));
	}

	/** Presses the digit key that carries the given digit. */
	private static void press(PopupWindow keyboard, char digit) {
		// The digit keys are shuffled, so the key is found by its label among the ten, failing if
		// none carries it.
		for (int i = 0; i < 10; i++) {
			Button b = key(keyboard, "brinetec_digit_" + i);
			if (b.getText().charAt(0) == digit) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no key " + digit);
	}

	@Test
	public void alipayStaysUnpaidAndLoadsTheResultWhenPaid() throws Exception {
		BaseActivity activity = launch();
		String start = shadowOf(activity.wv).getLastLoadedUrl();
		paytype(activity, "/pay/order?payment=aliapp&order=A100&fee=0.01");
		waitFor(() -> !ShadowLog.getLogsForTag("Pay").isEmpty());
		// Unpaid, AliPay reports 6001, which is only logged and leaves the page unchanged.
		assertTrue(ShadowLog.getLogsForTag("Pay").get(0).msg.contains("6001"));
		assertEquals(start, shadowOf(activity.wv).getLastLoadedUrl());

		AliPay.setPaid(true);
		paytype(activity, "/pay/order?payment=aliapp&order=A101&fee=0.01");
		waitFor(() -> (SHOW + "A101&_tf=13001").equals(shadowOf(activity.wv).getLastLoadedUrl()));
		// The relative order path is fetched from the app host with its query intact.
		assertTrue(backend.calls.contains("http://app.example/pay/order?payment=aliapp&order=A101&fee=0.01"));
	}

	@Test
	public void wechatPayGetsThePayRequestFromTheOrder() throws Exception {
		// Cleared first so a request left by an earlier test is not taken for this one.
		WXAPIFactory.lastRequest = null;
		paytype(launch(), "/pay/order?payment=tongapp&order=T200");
		waitFor(() -> WXAPIFactory.lastRequest instanceof PayReq);
		PayReq req = (PayReq) WXAPIFactory.lastRequest;
		// The prepay id comes from the order reply, and the signature is 64 characters long.
		assertTrue(req.prepayId.endsWith("T200"));
		assertEquals("Sign=WXPay", req.packageValue);
		assertEquals(64, req.sign.length());
		assertFalse(req.appId.isEmpty() || req.partnerId.isEmpty() || req.nonceStr.isEmpty()
				|| req.timeStamp.isEmpty());
	}

	@Test
	public void ecoPaysThroughThePluginAndLoadsTheResult() throws Exception {
		BaseActivity activity = launch();
		paytype(activity, "/pay/order?payment=eco&order=E300&fee=1.00");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent req = shadowOf(activity).getNextStartedActivity();
		// The plugin is started with a JSON request naming the order, then built as its own
		// activity so its keyboard appears.
		assertTrue(req.getStringExtra("upPay.Req").contains("\"MerchOrderId\":\"E300\""));
		Activity plugin = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, req).setup().get();
		waitFor(() -> keyboard() != null && keyboard().isShowing());
		for (char c : "135790".toCharArray()) {
			press(keyboard(), c);
		}
		key(keyboard(), "brinetec_confirm_keyboard").performClick();
		// Six digits and confirm complete the payment: the main screen loads the result page and
		// the plugin finishes.
		waitFor(() -> (SHOW + "E300&_tf=13001").equals(shadowOf(activity.wv).getLastLoadedUrl()));
		assertTrue(plugin.isFinishing());
	}

	@Test
	public void failedFetchAndReplyWithoutJsonToast() throws Exception {
		BaseActivity activity = launch();
		// A path the backend does not serve gives the data-error toast; an eco order without its
		// fields gives the parameter-error toast.
		paytype(activity, "/missing?payment=aliapp&order=A1");
		waitFor(() -> "请求数据异常".equals(ShadowToast.getTextOfLatestToast()));
		paytype(activity, "/pay/order?payment=eco");
		waitFor(() -> "请求参数异常".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void passwordKeyboardShufflesLimitsClearsAndHandsTheEncryptedPassword() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Object> call = new ArrayList<Object>();
		JsBridge bridge = new JsBridge() {
			@Override
			public void exeJsMethodFromFuncs(String funcName, int code, String msg, int length, String data) {
				call.addAll(Arrays.asList(funcName, code, msg, length, data));
			}
		};
		// 6 and 8 act as the minimum and maximum length, as the checks below show; the callback
		// name, bridge and salt are passed through to the result.
		PopupWindow keyboard = PasswordKeyboard.show2(activity, activity.getWindow().getDecorView(), "cb", bridge, 6, 8,
				"salt");
		char[] digits = new char[10];
		for (int i = 0; i < 10; i++) {
			digits[i] = key(keyboard, "brinetec_digit_" + i).getText().charAt(0);
		}
		// Sorted labels must be exactly the ten digits, so the layout is a permutation with none
		// repeated or missing.
		Arrays.sort(digits);
		assertEquals("0123456789", new String(digits));

		Button password = key(keyboard, "brinetec_keyboard_password");
		for (char c : "123".toCharArray()) {
			press(keyboard, c);
		}
		key(keyboard, "brinetec_confirm_keyboard").performClick();
		// Three digits is below the minimum of 6: confirming shows the too-short toast, turns the
		// field red and keeps the keyboard open.
		assertEquals("密码位数不宜小于6位", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.brinetec_keyboard_red_bg, shadowOf(keyboard.getContentView()
				.findViewById(R.id.brinetec_keyboard_editText).getBackground()).getCreatedFromResId());
		assertTrue(keyboard.isShowing());
		// Seven more presses after three stop at the maximum of 8, so 9 and 0 are dropped and the
		// field shows 12345678.
		for (char c : "4567890".toCharArray()) {
			press(keyboard, c);
		}
		assertEquals(R.drawable.brinetec_keyboard_pw_bg0, shadowOf(keyboard.getContentView()
				.findViewById(R.id.brinetec_keyboard_editText).getBackground()).getCreatedFromResId());
		assertEquals("12345678", password.getText().toString());
		key(keyboard, "brinetec_digit_clear").performClick();
		assertEquals("1234567", password.getText().toString());
		key(keyboard, "brinetec_confirm_keyboard").performClick();
		assertFalse(keyboard.isShowing());
		// The bridge gets code 0, an empty message and length 7; the encrypted text is the
		// two-digit length, the password and the salt joined, here 07 + 1234567 + salt.
		assertEquals(Arrays.asList("cb", 0, "", 7, PluginResources.encrypt(activity, "071234567salt")), call);
	}
}
