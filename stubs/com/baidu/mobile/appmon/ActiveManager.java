/* Stand-in for Baidu's activation report: logs it. */
package com.baidu.mobile.appmon;

import android.content.Context;
import android.util.Log;

public class ActiveManager {
	public static void sendActive(Context context) {
		Log.i("ActiveManager", "sendActive " + context.getPackageName());
	}
}
