/*
 * Shared helpers built around one private preferences file: a random device id made once and kept,
 * a one-time install report, per-start and push-id reports, the installed version name, and the
 * page token that drives message polling. The three reports go through report, which sends a
 * Volley GET with the device id and one named value and only logs the outcome.
 */
package com.lansalix.tongcheng.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lansalix.tongcheng.Configs;
import com.lansalix.tongcheng.configs.Urls;
import com.lansalix.tongcheng.service.PollingService;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * @Description: 公共工具：设备号、安装与启动记录、推送注册、用户token
 */
public class Utils {
	private static final String TAG = "Utils";
	/**
	 * Preferences file holding the keys device, installed and token.
	 */
	private static final String PREFS = "tongcheng";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** 网页接受cookie */
	public static void initCookie(Context context) {
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/** 本机设备号，首次生成后保存 */
	public static String getsDeviceID(Context context) {
		SharedPreferences sp = getPrefs(context);
		String device = sp.getString("device", null);
		if (device == null) {
			// A random UUID without hyphens, 32 hex characters, saved on first use so later calls
			// return the same id until app data is cleared.
			device = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("device", device).commit();
		}
		return device;
	}

	/**
	 * @Description: 首次启动时上报安装记录
	 * @return 本次是否首次启动
	 */
	public static boolean initInstall(Context context, String imei) {
		SharedPreferences sp = getPrefs(context);
		if (sp.getBoolean("installed", false)) {
			return false;
		}
		// The installed flag is set as soon as the request is queued, not when it succeeds, so a
		// failed install report is not sent again on a later start.
		report(context, Urls.appinstall, "imei", imei);
		sp.edit().putBoolean("installed", true).commit();
		return true;
	}

	/** 上报启动记录 */
	public static void startApp(Context context, String imei) {
		report(context, Urls.applaunch, "imei", imei);
	}

	/** 上报推送注册id */
	public static void initRegistration(Context context, String regId) {
		report(context, Urls.appregid, "regid", regId);
	}

	private static void report(Context context, final String api, final String name, final String value) {
		final String device = getsDeviceID(context);
		String url = MakeUrl.getAppUrl(api, new HashMap<String, Object>() {
			{
				put("device", device);
				put(name, value);
			}
		});
		VolleyTool.getInstance(context).doJsonRequest(context, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i(TAG, api + ": " + response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, api + ": " + error);
			}
		}, TAG);
	}

	/** 当前版本名 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// With an empty name, the update check treats any non-empty server version name as
			// different.
			return "";
		}
	}

	/** 保存网址中的token，并以此开启消息轮询 */
	public static void putUrlToken(Context context, String url) {
		Uri uri = Uri.parse(url);
		// getQueryParameter throws on opaque URIs such as mailto ones, so they are checked first
		// and yield no token.
		String token = uri.isHierarchical() ? uri.getQueryParameter("token") : null;
		// An empty or missing token leaves the saved token and any polling alarm as they were; a
		// new one replaces the saved value and reschedules polling with it.
		if (!TextUtils.isEmpty(token)) {
			getPrefs(context).edit().putString("token", token).commit();
			PollingUtils.startPollingService(context, Configs.pollingtime, PollingService.class,
					PollingService.ACTION, token, null);
		}
	}

	/** 已保存的token，没有时为空 */
	public static String getUserToken(Context context) {
		return getPrefs(context).getString("token", "");
	}
}
