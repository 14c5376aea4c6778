/*
 * Stand-in for the payment plugin's pay screen (billing is not rebuilt): it takes upPay.Req, asks for the
 * password on the plugin's keyboard and, once that is confirmed, answers unpaid: upPay.Rsp with the order's
 * MerchOrderId goes to the app's pay-end broadcast, and the screen closes.
 */
package com.brinetec.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.brinetec.android.plugin.bridge.JsBridge;
import com.brinetec.android.plugin.keyboard.PasswordKeyboard;
import com.lansalix.tongcheng.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BrinetecPluginLoadingActivity extends Activity {
	private String orderId = "";

	private final JsBridge bridge = new JsBridge() {
		@Override
		public void exeJsMethodFromFuncs(String funcName, int code, String msg, int length, String data) {
			JSONObject rsp = new JSONObject();
			try {
				rsp.put("MerchOrderId", orderId);
				rsp.put("Status", "unpaid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(BaseActivity.BROADCAST_PAY_END);
			intent.putExtra("upPay.Rsp", rsp.toString());
			sendBroadcast(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
		try {
			orderId = new JSONObject(getIntent().getStringExtra("upPay.Req")).optString("MerchOrderId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final View root = getWindow().getDecorView();
		root.post(new Runnable() {
			@Override
			public void run() {
				PasswordKeyboard.show2(BrinetecPluginLoadingActivity.this, root, "payCallback", bridge, 6, 6,
						orderId);
			}
		});
	}
}
