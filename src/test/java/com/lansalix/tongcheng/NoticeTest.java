/*
 * Tests of message polling and notifications. PollingUtils schedules an alarm whose saved intent
 * carries the token; the tests replay that intent into a service built by Robolectric, which asks
 * the backend for notices and posts a notification with a custom layout. They also cover error
 * replies, stopping, the reschedule after boot from the stored token, and push messages passed as
 * a JSON extra, whose tap opens the messages tab.
 */
package com.lansalix.tongcheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansalix.tongcheng.service.PollingService;
import com.lansalix.tongcheng.utils.PollingUtils;
import com.lansalix.tongcheng.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class NoticeTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadows of the system services the app schedules alarms and posts notifications through.
	 */
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private final ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));

	/** The intent the polling alarm starts the service with. */
	private Intent alarmIntent() {
		// Throws if no alarm is scheduled, so callers must start polling first.
		return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
	}

	private void startService(Intent intent) {
		// Creates the service and delivers one start command, as the alarm would.
		Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1);
	}

	private View shown(Notification n) {
		// Inflates the notification's RemoteViews so its texts and icon can be read as ordinary
		// views.
		return n.contentView.apply(app, new FrameLayout(app));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void pollingNotifiesANoticeWithItsIconAndNothingOnAnError() throws Exception {
		backend.addNotice("tk1", "新消息", "有人关注了你", "n1", 24);
		PollingUtils.startPollingService(app, Configs.pollingtime, PollingService.class, PollingService.ACTION, "tk1",
				null);
		// Taken before the service runs, so the shown time must be this minute or later.
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		startService(alarmIntent());
		waitFor(() -> notices.size() == 1);
		View v = shown(notices.getAllNotifications().get(0));
		assertEquals("新消息", text(v, R.id.title));
		assertEquals("有人关注了你", text(v, R.id.content));
		assertTrue(text(v, R.id.time).matches("\\d\\d:\\d\\d") && text(v, R.id.time).compareTo(now) >= 0);
		ImageView icon = (ImageView) v.findViewById(R.id.notification_icon);
		// The icon is the 24-pixel image the backend served for this notice.
		assertEquals(24, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertTrue(call("notice").contains("token=tk1"));
		assertTrue(call("notice").contains("version=1.2"));

		// Clearing the recorded calls makes call find the second request rather than the first.
		backend.calls.clear();
		// Storing a new token replaces the alarm, so the next run asks with it; the reply carries
		// err 1, which is only logged and adds no notification.
		Utils.putUrlToken(app, "http://ai.company.example/match/space.html?token=stored");
		startService(alarmIntent());
		waitFor(() -> ShadowLog.getLogsForTag("PollingService").stream().anyMatch(l -> l.msg.contains("\"err\":1")));
		assertTrue(call("notice").contains("token=stored"));
		assertEquals(1, notices.size());
	}

	@Test
	public void scheduleRepeatsWithTheTokenStopsAndRestartsAfterBoot() {
		PollingUtils.startPollingService(app, 300, PollingService.class, PollingService.ACTION, "tk2", null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The interval is given in seconds and scheduled in milliseconds: 300 becomes 300000.
		assertEquals(300000, alarm.interval);
		assertEquals(PollingService.ACTION, alarmIntent().getAction());
		assertEquals(PollingService.class.getName(), alarmIntent().getComponent().getClassName());
		assertEquals("tk2", alarmIntent().getStringExtra("token"));
		PollingUtils.stopPollingService(app, PollingService.class, PollingService.ACTION);
		assertNull(alarms.peekNextScheduledAlarm());

		Utils.putUrlToken(app, "http://ai.company.example/user/messages.html?token=tk3");
		// Stopping cancels the alarm but keeps the saved token, which the boot broadcast uses to
		// schedule polling again at the configured interval.
		PollingUtils.stopPollingService(app, PollingService.class, PollingService.ACTION);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		assertEquals(Configs.pollingtime * 1000L, alarms.peekNextScheduledAlarm().interval);
		assertEquals("tk3", alarmIntent().getStringExtra("token"));
	}

	@Test
	public void pushMessageNotifiesAndItsTapOpensMessages() {
		ActivityController<BaseActivity> main = Robolectric.buildActivity(BaseActivity.class).setup();
		BaseActivity activity = main.get();
		startService(new Intent(app, PollingService.class).putExtra("jpushMsgJson",
				"{\"err\":0,\"title\":\"推送\",\"content\":\"内容\"}"));
		waitFor(() -> notices.size() == 1);
		Notification n = notices.getAllNotifications().get(0);
		View v = shown(n);
		assertEquals("推送", text(v, R.id.title));
		ImageView icon = (ImageView) v.findViewById(R.id.notification_icon);
		// The push notification shows a 48-pixel icon, and no notice request is made for it.
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertNull(call("notice"));

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BaseActivity.class.getName(), tap.getComponent().getClassName());
		// Delivering the tap intent to the running activity loads the messages page and checks the
		// messages tab.
		main.newIntent(tap);
		assertTrue(shadowOf(activity.wv).getLastLoadedUrl().startsWith("https://ai.company.example/user/messages.html?"));
		assertTrue(((RadioButton) activity.findViewById(R.id.btn_webmessages)).isChecked());
	}
}
