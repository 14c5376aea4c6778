/*
 * Holds version-check data that jsonparse reads from a server JSON response, and exposes it
 * through getters. The download link is Urls.downapp followed by the apk name.
 */
package com.lansalix.tongcheng.mode;

import com.lansalix.tongcheng.configs.Urls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 检查更新
 */
public class Update {
	String err;
	String msg;
	String content;
	int level;
	String appname;
	String apkname;
	String verName;

	public String getVersionName() {
		// The concatenation turns a null verName into the text null instead of returning null.
		return verName + "";
	}

	public int getUpdateLevel() {
		return level;
	}

	public String getVersionCode() {
		return verName;
	}

	public String getDownloadUrl() {
		
		return Urls.downapp+apkname;

	}

	public String getUpdateLog() {
		return content;
	}

	/**
	 * @Description:转换更新类
	 * @param response
	 * @return
	 */
	public static Update jsonparse(JSONObject response) {
		Update checkVersionInfo = new Update();
		try {
			// Fields stay null and level stays 0 unless err is 0; a missing key throws, which is
			// caught, so fields read before that key stay set.
			if (response.getInt("err") == 0) {
				checkVersionInfo.appname = response.getString("appname");
				checkVersionInfo.apkname = response.getString("apkname");
				checkVersionInfo.verName =response.getString("verName");
				checkVersionInfo.level = response.getInt("level");
				checkVersionInfo.content = response.getString("content");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return checkVersionInfo;
	}
}
