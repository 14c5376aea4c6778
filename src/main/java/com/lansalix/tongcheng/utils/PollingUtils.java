/*
 * Schedules and cancels a repeating alarm that starts a given service. Both methods build an
 * intent from the same class and action, so stopPollingService gets the PendingIntent that
 * startPollingService scheduled; extras play no part in that match.
 */
package com.lansalix.tongcheng.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

/***
 * 轮询工具
 */
public class PollingUtils {
	/** 
     * 开启轮询服务 
     *  
     * @param context 
     * @param seconds 时间间隔（秒）
     * @param cls 服务
     * @param token 登入token
     * @param jsonMsg jpush消息 
     * @param action 动作 inner
     */  
    public static void startPollingService(Context context, int seconds, Class<?> cls,String action,String token,String jsonMsg) {  
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
  
        Intent intent = new Intent(context, cls);  
        // Empty token or JSON is left out, so the service sees the extra as absent.
        if(!TextUtils.isEmpty(token)) {
        	 intent.putExtra("token", token);
        }
        if(!TextUtils.isEmpty(jsonMsg)) {
        	  intent.putExtra("jpushMsgJson", jsonMsg);
        }
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent, and
        // setRepeating replaces any alarm set for it, so each class and action keeps one alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
          
        // Starting at the current elapsed time fires at once, then every seconds times 1000 ms,
        // e.g. 60 gives 60000; WAKEUP wakes the device.
        long triggerAtTime = SystemClock.elapsedRealtime();  
         manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,seconds* 1000,  
                pendingIntent);  
    }  
  
    /** 
     * 停止轮询服务
     *  
     * @param context 
     * @param cls 
     * @param action 
     */  
    public static void stopPollingService(Context context, Class<?> cls,String action) {  
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
  
        Intent intent = new Intent(context, cls);  
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,  
		PendingIntent.FLAG_UPDATE_CURRENT);  
        manager.cancel(pendingIntent);  
    }  
}
