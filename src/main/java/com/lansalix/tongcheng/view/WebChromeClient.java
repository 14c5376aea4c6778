/*
 * A chrome client that feeds page-load progress into ProgressWebView's bar and handles file-upload
 * requests from page inputs with a chooser dialog. openFileChooser keeps the page's upload
 * callback in mUploadMessage and then offers gallery picking or camera capture. Both start an
 * activity for result on the view's Context, cast to Activity, using BaseActivity request codes.
 * mUploadMessage and imageUri are public, and the callback has a setter, so whoever receives the
 * activity result can answer the page. Every way of dismissing the dialog calls clearMessage,
 * which answers null.
 */
package com.lansalix.tongcheng.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lansalix.tongcheng.BaseActivity;

public class WebChromeClient extends android.webkit.WebChromeClient {
	public ValueCallback<Uri> mUploadMessage;
	private final ProgressWebView progressWebView;
	/**
	 * Set to the camera output location just before the capture intent starts.
	 */
	public Uri imageUri;

	public WebChromeClient(ProgressWebView progressWebView) {
		this.progressWebView = progressWebView;
	}

	public ValueCallback<Uri> getmUploadMessage() {
		return mUploadMessage;
	}

	public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
		this.mUploadMessage = mUploadMessage;
	}

	/**
	 * Answering null tells WebView the pick was cancelled. Setting the field to null makes a
	 * repeated call do nothing instead of answering the same callback twice.
	 */
	public void clearMessage() {
		if (mUploadMessage != null)
			mUploadMessage.onReceiveValue(null);
		mUploadMessage = null;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (newProgress == 100) {
			// 当进度走到100的时候隐藏进度条
			progressWebView.progressbar.setVisibility(View.GONE);
		} else {
			// Any value below 100 shows a hidden bar again, so a new load after a finished one
			// brings the bar back.
			if (progressWebView.progressbar.getVisibility() == View.GONE) {
				progressWebView.progressbar.setVisibility(View.VISIBLE);
			}
			progressWebView.progressbar.setProgress(newProgress);
		}
		super.onProgressChanged(view, newProgress);
	}

	/**
	 * All three openFileChooser overloads come here. The callback is stored before the dialog
	 * opens so each dialog path can answer it.
	 */
	public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
		mUploadMessage = uploadMsg;
		new AlertDialog.Builder(this.progressWebView.context)
				.setTitle("上传头像")
				.setItems(
						new String[] { "本地图片上传", "拍照上传" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									selectImage();
									break;
								case 1:
									// The camera writes to the fixed
									// ProgressWebView.IMAGE_FILE_LOCATION path, and imageUri keeps
									// that path so the result can be read from there.
									imageUri = Uri
											.parse(ProgressWebView.IMAGE_FILE_LOCATION);

									if (imageUri == null) {
										clearMessage();
									}
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											imageUri);
									((Activity) progressWebView.context)
											.startActivityForResult(intent, BaseActivity.TAKE_BIG_PICTURE);
									break;
								}
							}

						}).setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearMessage();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Returning false lets the back key still cancel the dialog. Cancelling
						// also reaches onCancel, so clearMessage runs twice; the second call finds
						// mUploadMessage null and does nothing.
						if (keyCode == KeyEvent.KEYCODE_BACK) {

							clearMessage();
						}
						return false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						clearMessage();
					}
				}).show();

	}

	private void selectImage() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// The chooser is limited to openable image content; the picked item's Uri comes back under
		// FILECHOOSER_RESULTCODE.
		i.setType("image/*");
		((Activity) progressWebView.context)
				.startActivityForResult(
						Intent.createChooser(i, "Choose file for upload"), BaseActivity.FILECHOOSER_RESULTCODE);
	}

	/**
	 * Passes an empty acceptType, which openFileChooser(uploadMsg, acceptType) never reads.
	 */
	public void openFileChooser(ValueCallback uploadMsg) {
		openFileChooser(uploadMsg, "");
	}

	public void openFileChooser(ValueCallback uploadMsg, String acceptType,
			String capture) {
		openFileChooser(uploadMsg, acceptType);
	}
}
