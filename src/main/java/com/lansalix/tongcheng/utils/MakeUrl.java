/*
 * Builds full request URLs: a base address is put in front, the given parameters are appended as a
 * query, and a channel parameter is added last.
 */
package com.lansalix.tongcheng.utils;

import android.util.Log;

import com.lansalix.tongcheng.configs.Urls;

import java.util.Map;

/**
 * @Description:生成URL的方法
 */
public class MakeUrl {
	/**
	 * @Description:拼接网页Url
	 * @param url
	 * @param params
	 * @return
	 */
	public static String getWebUrl(String url, Map<String, Object> params) {
		url = Urls.BASIC_WEB_URL + url;
		url = appendUrl(url, params);
		Log.e("WebUrl", url);
		// Added after the parameters; ? is used only when no query exists yet, i.e. the path has
		// none and params was empty.
		url += (url.indexOf("?") < 0 ? "?" : "&") + "_tf=" + Urls.appchanel;
		return url;
	}

	/**
	 * @Description:拼接APP接口Url。
	 * @param url
	 * @param params
	 * @return
	 */
	public static String getAppUrl(String url, Map<String, Object> params) {
		url = Urls.BASIC_APP_URL + url;
		url = appendUrl(url, params);
		// Logs only the part before the query.
		Log.e("AppUrl", url.split("\\?")[0]);
		url += (url.indexOf("?") < 0 ? "?" : "&") + "chanel=" + Urls.appchanel;
		return url;
	}

	/**
	 * @Description: 生成指定url及参数的URL
	 * @param url
	 *            主url路径
	 * @param params
	 *            参数
	 * @return
	 */
	private static String appendUrl(String url, Map<String, Object> params) {
		// Values go in as String.valueOf gives them, unencoded, in the map's iteration order; a
		// null value becomes the text null.
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sburl = new StringBuilder(url);
		// Each pair is prefixed with &, and the ?& left behind is then collapsed, e.g. update with
		// {device=x} gives update?&device=x, then update?device=x, while reg.html?app=andriod with
		// {a=1} gives reg.html?app=andriod&a=1.
		if (url.indexOf("?") < 0) {
			sburl.append('?');
		}
		for (String name : params.keySet()) {
			sburl.append('&');
			sburl.append(name);
			sburl.append('=');
			sburl.append(String.valueOf(params.get(name)));
		}
		url = sburl.toString().replace("?&", "?");
		return url;
	}
}
