/*
 * On any broadcast it receives, it schedules the repeating PollingService alarm every
 * Configs.pollingtime seconds with the saved user token and no push JSON, so each alarm start
 * polls the server.
 */
package com.lansalix.tongcheng.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lansalix.tongcheng.Configs;
import com.lansalix.tongcheng.service.PollingService;

/**
 * 监听开机启动广播
 */

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PollingUtils.startPollingService(context, Configs.pollingtime, PollingService.class,
				PollingService.ACTION, Utils.getUserToken(context), null);
	}
}
