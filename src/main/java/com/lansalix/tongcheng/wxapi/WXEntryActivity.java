/*
 * An Activity that the IWXAPI SDK opens to deliver requests and responses. It creates and
 * registers an IWXAPI handle and passes the launching Intent to handleIntent with itself as
 * handler. It finishes after showing toasts in onReq or onResp.
 */
package com.lansalix.tongcheng.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	private Button favButton, payBtn, launchBtn, gotoBtn, checkBtn, regBtn;
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
		api.registerApp("WX_APP_ID_PLACEHOLDER");

		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current when a new Intent reaches the existing instance.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Toast.makeText(this, "openid = " + req.openId, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Toast.makeText(this, "openid = " + resp.openId, Toast.LENGTH_SHORT)
				.show();
		// 1: response to a SendAuth request
		if (resp.getType() == 1) {
			// Only this response type is cast to SendAuth.Resp so that its code can be read.
			Toast.makeText(this,
					"code = " + ((SendAuth.Resp) resp).code, Toast.LENGTH_SHORT)
					.show();
		}
		// Both callbacks finish the activity, so this entry screen never stays open after handling
		// one event.
		finish();
	}

}
