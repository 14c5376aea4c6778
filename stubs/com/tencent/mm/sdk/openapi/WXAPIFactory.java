/*
 * Stand-in for the WeChat SDK (sign-in and payment are not rebuilt). registerApp keeps the id, sendReq
 * pays nothing and keeps the last request, handleIntent turns a callback intent's extras (wx_openid,
 * wx_type: 0 a request, else a reply of that type, wx_code for an auth reply) into a request or a reply.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static String registeredAppId;
	public static BaseReq lastRequest;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				Log.i("WXAPI", "registerApp " + id);
				registeredAppId = id;
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.i("WXAPI", "sendReq type " + req.getType());
				lastRequest = req;
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("wx_openid")) {
					return false;
				}
				final int type = intent.getIntExtra("wx_type", 0);
				if (type == 0) {
					BaseReq req = new BaseReq() {
						@Override
						public int getType() {
							return type;
						}
					};
					req.openId = intent.getStringExtra("wx_openid");
					handler.onReq(req);
					return true;
				}
				BaseResp resp;
				if (type == SendAuth.Resp.TYPE) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("wx_code");
					resp = auth;
				} else {
					resp = new BaseResp() {
						@Override
						public int getType() {
							return type;
						}
					};
				}
				resp.openId = intent.getStringExtra("wx_openid");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
