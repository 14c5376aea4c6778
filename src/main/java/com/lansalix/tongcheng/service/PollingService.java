/*
 * Background service that turns push messages into status-bar notifications. A start intent either
 * carries pushed JSON, which onStartCommand parses directly, or carries none. In that case
 * onStart, which the base onStartCommand calls, stores the token and polls the notice endpoint
 * through Volley. Both paths reach pushNotifi, which posts a NotificaitonMode to MyHandler on the
 * main thread. The handler hands the icon download to a shared two-thread pool, whose task calls
 * notification(), so the single Notification and Calendar are shared across threads.
 */
package com.lansalix.tongcheng.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lansalix.tongcheng.BaseActivity;
import com.lansalix.tongcheng.R;
import com.lansalix.tongcheng.configs.Urls;
import com.lansalix.tongcheng.mode.NotificaitonMode;
import com.lansalix.tongcheng.utils.BitmapUtil;
import com.lansalix.tongcheng.utils.MakeUrl;
import com.lansalix.tongcheng.utils.Utils;
import com.lansalix.tongcheng.utils.VolleyTool;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息通知服务
 */
public class PollingService extends Service {

	/**
	 * 获取推送消息action
	 */
	public static final String ACTION = "com.lansalix.tong.service.PollingService";
	/**
	 * Message codes for MyHandler: MESSAGE_ALL carries a parsed NotificaitonMode, and
	 * MESSAGE_ERROR only logs.
	 */
	protected static final int MESSAGE_ALL = 0;
	protected static final int MESSAGE_ERROR = 1;
	private final Handler imagehandler = new Handler();
	private Notification mNotification;
	private NotificationManager mManager;
	MyHandler myHandler;
	String token;

	/**
	 * Returns no binder, so the service is driven only by start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	@Override
	public void onRebind(Intent intent) {

		super.onRebind(intent);
	}

	private Calendar mCalendar;

	@Override
	public void onCreate() {
		// Reused by notification() for the time text; that method's lock guards it across pool
		// threads.
		mCalendar = Calendar.getInstance();
		// Created on the main thread, so handleMessage runs on the main looper.
		myHandler = new MyHandler(this);
		initNotifiManager();
		Log.d(getClass().getSimpleName(), "onCreate ");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// 服务被系统重启时intent可能为空
		if (intent != null) {
			// Kept as the fallback token for getPush when none is stored locally.
			token = intent.getStringExtra("token");
			// A start carrying pushed JSON was already shown by onStartCommand, so only plain
			// starts poll the server.
			if (TextUtils.isEmpty(intent.getStringExtra("jpushMsgJson"))) {
				getPush();
			}
		}
		Log.d(getClass().getSimpleName(), "onStart ");
	}

	/**
	 * 根据服务需要 此处返回START_STICKY 以便在服务kill时重启,不commit数据
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(getClass().getSimpleName(), "onStartCommand ");
		// Runs before super, which calls onStart, so pushed JSON is shown first and polling is
		// then skipped.
		if (intent != null) {
			String json = intent.getStringExtra("jpushMsgJson");
			if(!TextUtils.isEmpty(json)) {
				try {
		            JSONObject myJsonObject = new JSONObject(json);
					pushNotifi(myJsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The base implementation calls onStart(intent, startId) and supplies the restart mode it
		// returns.
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	/**
	 * 绑定通知栏资源与布局
	 */
	private void initNotifiManager() {
		// One Notification is built once and reused for every message; each call changes only its
		// view and tap intent.
		mManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = R.drawable.logo;
		mNotification.tickerText = "新消息";
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	/**
	 * 通知栏基本信息
	 * 
	 * @param nm
	 * @param b
	 */
	public synchronized void notification(final NotificaitonMode nm, Bitmap b) {

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
		// Falls back to the app logo when the icon text was empty or the download gave no bitmap.
		if (b == null) {
			b = drawableToBitmap(getResources().getDrawable(R.drawable.logo));
		}
		contentView.setImageViewBitmap(R.id.notification_icon, b);
		contentView.setTextViewText(R.id.title, nm.title);
		contentView.setTextViewText(R.id.content, nm.content);
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int mMinuts = mCalendar.get(Calendar.MINUTE);
		// Zero-padded 24-hour time, e.g. 9 hours 5 minutes gives 09:05.
		contentView.setTextViewText(R.id.time, String.format("%02d", mHour) + ":" + String.format("%02d", mMinuts));
		mNotification.contentView = contentView;
		Intent i = new Intent(this, BaseActivity.class);
		i.putExtra(BaseActivity.INTENT_MENUID, R.id.btn_webmessages);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// whose extras are refreshed; a tap opens BaseActivity on the messages menu.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;

		// A time-seeded random id below 1000000 keeps notifications apart; a repeated id replaces
		// the earlier one.
		Random random = new Random(new Date().getTime());
		mManager.notify(random.nextInt(1000000), mNotification);
	}

	/**
	 * Renders the drawable at its intrinsic size, which must be positive; opaque drawables get
	 * RGB_565, which has no alpha, and others get ARGB_8888.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable
				.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * 获取消息推送的消息
	 */
	public void getPush() {
		// No request is sent when the device id is empty.
		final String device = Utils.getsDeviceID(this);
		// 优先取本地token 为空时取服务收到的token
		String token = Utils.getUserToken(this);
		if (TextUtils.isEmpty(token)) {
			token = this.token;
		}
		if (!TextUtils.isEmpty(device)) {
			Log.d(getClass().getSimpleName(), "getPush ");
			// A final copy, because the anonymous parameter map can read only final locals.
			final String requestToken= token;
			String url = MakeUrl.getAppUrl(Urls.appnotice, new HashMap<String, Object>() {
				{
					put("device", device);
					put("version", Utils.getVersion(PollingService.this));
					put("token", requestToken);
				}
			});
			VolleyTool.getInstance(getApplicationContext()).doJsonRequest(this, url,

			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					pushNotifi(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Failures go to MyHandler, which only logs them; nothing is retried here.
					Message msg = new Message();
					msg.what = MESSAGE_ERROR;
					myHandler.sendMessage(msg);
				}

			}, PollingService.class.getSimpleName());
		}
	}

	protected void pushNotifi(JSONObject response) {
		try {
			NotificaitonMode nm = new NotificaitonMode();
			// optInt and optString give 0 and empty text for missing keys, but getInt below throws
			// on a missing err; the catch then drops the message.
			nm.err = response.optInt("err");
			nm.msg = response.optString("msg");
			Log.d(getClass().getSimpleName(), "getPush: " + response);
			// Only err 0 yields a notification; e.g. {"err":1,"msg":"x"} is logged and dropped.
			if (response.getInt("err") == 0) {
				nm.icon = response.optString("icon");
				nm.title = response.optString("title");
				nm.content = response.optString("content");
				nm.type = response.optString("type");
				Message msg = new Message();
				msg.what = MESSAGE_ALL;
				msg.obj = nm;
				myHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so every service instance shares one pool and at most two icon downloads run at
	 * once.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(2);
	class MyHandler extends Handler {
		private final WeakReference<PollingService> mReference;

		public MyHandler(PollingService mrPollingService) {
			mReference = new WeakReference<PollingService>(mrPollingService);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ALL:
				// 成功拿到数据并解析
				final NotificaitonMode nm = (NotificaitonMode) msg.obj;
				// The icon download is network work, so it runs on the pool, and notification() is
				// then called from a pool thread.
				executorService.submit(new Runnable() {
					
					
					@Override
					public void run() {
						Bitmap b = null;
						// Empty icon text skips the download and leaves b null, so notification()
						// uses the logo.
						if (!TextUtils.isEmpty(nm.icon)) {
							 b = BitmapUtil.getNetBitmap(nm.icon);
						}
						notification(nm, b);
					}
				});
				break;
			case MESSAGE_ERROR:
				Log.e("polling", "获取推送消息错误");
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Log.d(getClass().getSimpleName(), "onDestroy ");
	}

	@Override
	public boolean stopService(Intent name) {

		return super.stopService(name);
	}
}
