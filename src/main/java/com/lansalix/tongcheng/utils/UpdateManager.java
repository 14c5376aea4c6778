/*
 * Checks the server for a newer app version and, if the user agrees, downloads and opens the new
 * APK. checkAppUpdate sends a Volley GET with the device id and version, and its reply decides
 * between a notice dialog and an optional toast. Accepting the notice opens a non-cancelable
 * progress dialog while a worker thread streams the file into the external cache directory. The
 * thread never touches views: it posts progress, finish and failure messages to a main-looper
 * Handler, which updates the bar, launches the installer or closes the dialog.
 */
package com.lansalix.tongcheng.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lansalix.tongcheng.R;
import com.lansalix.tongcheng.configs.Urls;
import com.lansalix.tongcheng.mode.Update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * @Description: 检查更新、下载并安装新版本
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	/**
	 * Message codes from the download thread to the handler: progress carries the percent in arg1,
	 * then either finished or failed ends the dialog.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;
	private static UpdateManager updateManager;

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * @Description: 检查更新
	 * @param isShowMsg 已是最新版本时是否提示
	 */
	public void checkAppUpdate(final Context context, final boolean isShowMsg) {
		String url = MakeUrl.getAppUrl(Urls.appupdate, new HashMap<String, Object>() {
			{
				put("device", Utils.getsDeviceID(context));
				put("version", Utils.getVersion(context));
			}
		});
		VolleyTool.getInstance(context).doJsonRequest(context, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Update update = Update.jsonparse(response);
				// Any difference in version name prompts, not only a higher one: a server answer
				// of 1.1 while 1.2 is installed still shows the dialog. A missing version code
				// means no update.
				if (update.getVersionCode() != null && !update.getVersionName().equals(Utils.getVersion(context))) {
					showNoticeDialog(context, update);
				} else if (isShowMsg) {
					Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Request failures are only logged, so even a manual check with isShowMsg gives
				// the user no feedback.
				Log.e(TAG, "checkAppUpdate: " + error);
			}
		}, TAG);
	}

	private void showNoticeDialog(final Context context, final Update update) {
		new AlertDialog.Builder(context).setTitle("软件版本更新").setMessage(update.getUpdateLog())
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog(context, update.getDownloadUrl());
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog(final Context context, final String downloadUrl) {
		View v = LayoutInflater.from(context).inflate(R.layout.update_progress, null);
		final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		final TextView progressText = (TextView) v.findViewById(R.id.update_progress_text);
		// Not cancelable, so the dialog stays until the handler gets the finish or failure
		// message.
		final Dialog downloadDialog = new AlertDialog.Builder(context).setTitle("正在下载新版本").setView(v)
				.setCancelable(false).show();
		// The file takes the last path segment of the URL, e.g. "apk/tong.apk" gives "tong.apk";
		// with no slash, lastIndexOf is -1 and the whole string is used.
		final File apkFile = new File(context.getExternalCacheDir(),
				downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWN_UPDATE:
					progressBar.setProgress(msg.arg1);
					progressText.setText(msg.arg1 + "%");
					break;
				case DOWN_OVER:
					downloadDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					// NEW_TASK lets startActivity work even when the given context is not an
					// Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					break;
				case DOWN_FAIL:
					downloadDialog.dismiss();
					break;
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				try {
					URLConnection conn = new URL(downloadUrl).openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					byte[] buf = new byte[4096];
					int count = 0;
					int numread;
					while ((numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// The percent is computed in long: with 30,000,000 bytes read, count*100
						// would be 3,000,000,000 and overflow int. E.g. 2,048 of 4,096 bytes gives
						// 50. When the server sends no length, getContentLength is -1 and 0 is
						// posted.
						handler.obtainMessage(DOWN_UPDATE, length > 0 ? (int) (count * 100L / length) : 0, 0).sendToTarget();
					}
					fos.close();
					is.close();
					// Finish is sent only after both streams are closed, so the installer opens a
					// complete file.
					handler.sendEmptyMessage(DOWN_OVER);
				} catch (IOException e) {
					Log.e(TAG, "download: " + e);
					handler.sendEmptyMessage(DOWN_FAIL);
				}
			}
		}.start();
	}
}
