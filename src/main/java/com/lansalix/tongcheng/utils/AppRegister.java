/*
 * On each broadcast it receives, it creates a WeChat API object for the context and registers the
 * app id from Urls.wxappid with it.
 */
package com.lansalix.tongcheng.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lansalix.tongcheng.configs.Urls;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 将该app注册到微信
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
		msgApi.registerApp(Urls.wxappid);
	}
}
