/*
 * Receives the payment-end broadcast registered by BaseActivity. When its "upPay.Rsp" extra holds
 * JSON with MerchOrderId, it loads the payment result page for that order into the shared WebView.
 */
package com.lansalix.tongcheng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.lansalix.tongcheng.configs.Urls;
import com.lansalix.tongcheng.utils.MakeUrl;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class EcoBroadcastReceiver extends BroadcastReceiver {
	private WebView webView;
	private BaseActivity baseActivity;
	EcoBroadcastReceiver(WebView webview,BaseActivity baseActivity){
		this.baseActivity=baseActivity;
		this.webView=webview;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		// Broadcasts with any other action are logged and ignored.
		if (!BaseActivity.BROADCAST_PAY_END.equals(intentAction)) {
			Log.e("test", "接收到广播，但与注册的名称不一致[" + intentAction + "]");
			return;
		}
		String notifyParams = intent.getExtras().getString("upPay.Rsp");
		Log.i("test", "接收到广播内容："+notifyParams);
		try {
			// An empty response loads nothing. Malformed JSON or a missing MerchOrderId throws
			// JSONException, which is only printed.
			if (!TextUtils.isEmpty(notifyParams)) {
				JSONObject result =new JSONObject(notifyParams);
				final String orderid = result.getString("MerchOrderId"); 
				// The order id goes to MakeUrl as the "order" parameter of the result URL.
				webView.loadUrl(MakeUrl.getWebUrl(Urls.webpayresult, new HashMap<String,Object>(){{
				    put("order",orderid);
				}}));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
