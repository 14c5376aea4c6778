/*
 * A WebViewClient bound to a BaseActivity that keeps every navigation inside the same WebView and
 * shows the activity's progress indicator from page start to page finish. onPageFinished unblocks
 * network images blocked by ProgressWebView, clears back history on certain pages, stores a URL
 * token through Utils and logs StatService events chosen by URL. On a load error it loads a
 * bundled login page through ProgressWebView.loadUrlWithStatusEvent and shows a toast with the
 * error code once that page reports its status.
 */
package com.lansalix.tongcheng.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lansalix.tongcheng.BaseActivity;
import com.lansalix.tongcheng.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class WebVIewClientDefault extends WebViewClient {
	private String TAG = "setWebViewClient";
	public final BaseActivity context;

	public WebVIewClientDefault(BaseActivity baseActivity) {
		super();
		this.context = baseActivity;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Deprecated
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// Returning null lets WebView fetch every request normally.
		return null;
	}

	private WebResourceResponse getCssWebResourceResponseFromAsset() {
		return null;

	}

	private WebResourceResponse getImgWebResourceResponseFromAsset(
			String imgfilename) {
		try {
			return getUtf8EncodedCssWebResourceResponse(context.getAssets()
					.open(imgfilename));
		} catch (IOException e) {
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private WebResourceResponse getUtf8EncodedCssWebResourceResponse(
			InputStream data) {
		return new WebResourceResponse("text/css", "UTF-8", data);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		Log.i(TAG, "onLoadResource url=" + url);
	}

	@Override
	@Deprecated
	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		// Loading the URL here and returning true keeps links in this view instead of handing them
		// to another app.
		webview.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.e(TAG, "onPageStarted::+" + url);
		context.showProgress();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Clearing history on these pages means the back key cannot go back to the pages before
		// them.
		if (url.contains("match/space")
				|| url.contains("user/messages")
				|| url.contains("profile/init")
				|| url.contains("match/search")) {
			view.clearHistory();
		}

		view.getSettings().setBlockNetworkImage(false);
		String title = view.getTitle();
		Log.e(TAG, "onPageFinished WebView title=" + title);
    // The chain is exclusive, so a URL that matches several markers logs only the first matching
    // event.
    if (url.contains("pass/age")) {
    	StatService.onEvent(context, "registerUser", "用户注册");
    	Log.e(TAG,"Action: registerUser");
    }
    else if (url.contains("match/baodao")) {
    	StatService.onEvent(context, "userBaodao", "用户报道");
    	Log.e(TAG, "Action: userBaodao");
    }
		else if (url.contains("pay/payok")) {
    	StatService.onEvent(context, "payUser", "用户付款");
    	Log.e(TAG, "Action: payUser");
    }
		Utils.putUrlToken(context,url);
		context.hideProgress();
		super.onPageFinished(view, url);
	}

	/**
	 * The cast requires this client to be attached only to a ProgressWebView. Each error replaces
	 * the listener, and the toast shows when the generated page reports any status, since the
	 * status value is ignored.
	 */
	@Override
	public void onReceivedError(WebView view, final int errorCode, String description,
			String failingUrl) {
		
		((ProgressWebView) view)
				.setOnStatusReceivedListener(new ProgressWebView.OnStatusReceivedListener() {
					@Override
					public void onStatusReceived(int status) {
							context.showToast("连接失败(" + errorCode + ")",
									Toast.LENGTH_SHORT);
					}
				});
		((ProgressWebView) view)
				.loadUrlWithStatusEvent("file:///android_asset/login.html");

	}

}
