/*
 * Receives a broadcast and takes no action with its context or intent.
 */
package com.lansalix.tongcheng.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	public final String MYTAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
