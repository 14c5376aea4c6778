/*
 * A WebView that draws a 3-pixel horizontal progress bar along its top edge, turns on JavaScript,
 * DOM storage, databases and an app cache, and exposes a JavaScript bridge named
 * statusNotifyJsInterface. The WebChromeClient made in the constructor drives the bar.
 * onScrollChanged moves the bar by the scroll offset so it stays at the visible top.
 * loadUrlWithStatusEvent builds a page whose script fetches the URL with a synchronous
 * XMLHttpRequest, reports the HTTP status through the bridge to the listener on the UI thread, and
 * then writes the response text into the document. The bridge's paytype method hands payment URLs
 * to Pay, choosing the type by a payment= marker.
 */
package com.lansalix.tongcheng.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.lansalix.tongcheng.utils.Pay;

public class ProgressWebView extends WebView {
	/**
	 * Public so that WebChromeClient can set its progress and visibility directly.
	 */
	public ProgressBar progressbar;
	public Context context;
	private String TAG = "ProgressWebView_log";
	private static final String APP_CACHE_DIR_NAME = "lansalix";

	private OnStatusReceivedListener mOnStatusReceivedListener;
	private WebChromeClient webChromeClient;
	public final static String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		// The bar fills the parent's width, is 3 pixels high and sits at x=0, y=0. AbsoluteLayout
		// params are used so onScrollChanged can change x and y.
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 3, 0, 0));

		addView(progressbar);

		webChromeClient = new WebChromeClient(this);
		setWebChromeClient(webChromeClient);

		WebSettings webSettings = this.getSettings();
		
		// Images start blocked so text renders first; WebVIewClientDefault.onPageFinished unblocks
		// them once a page has loaded.
		webSettings.setBlockNetworkImage(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);

		String cacheDirPath = context.getFilesDir().getAbsolutePath() + APP_CACHE_DIR_NAME;
		Log.i(TAG, "cacheDirPath=" + cacheDirPath);
		webSettings.setDatabasePath(cacheDirPath);
		webSettings.setAppCachePath(cacheDirPath);
		webSettings.setAppCacheEnabled(true);

		// The name must match the one the generated script in loadUrlWithStatusEvent calls.
		addJavascriptInterface(new JsInterface(), "statusNotifyJsInterface");
	}


	
	public WebChromeClient getProgressChromeClient(){
		return webChromeClient;
	}
	
	public void setOnStatusReceivedListener(
			OnStatusReceivedListener listener) {
		this.mOnStatusReceivedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// This cast relies on the AbsoluteLayout params set in the constructor.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar.getLayoutParams();
		lp.x = l;
		lp.y = t;
		progressbar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void loadUrlWithStatusEvent(String url) {
		String statusEventJS = "  var httpRequest = new XMLHttpRequest();\n"
				+ "httpRequest.open('GET', '" + url
				+ "', false);\n"
				+ "try { httpRequest.send(null); } catch (err) { }\n"
				+ "statusNotifyJsInterface.notifyRequestStatus("
				+ "httpRequest.status);\n";
		String html = "<html>" + "<head>"	
				+ "<script>" + statusEventJS + "document.write(httpRequest.responseText);\n"
				+ "document.close();\n"+ "</script>"
				+ "</head>" + "<body/>" + "</html>";
		// The url serves as both the request target and the base URL, so relative links in the
		// written response resolve against it.
		loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
	}

	public interface OnStatusReceivedListener {
		void onStatusReceived(int status);
	}

	private class JsInterface {

		@JavascriptInterface
		public void notifyRequestStatus(final int status) {
			// Bridge methods run on a WebView background thread, so the listener call is posted to
			// the view's handler to run on the UI thread.
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					mOnStatusReceivedListener.onStatusReceived(status);
				}
			});
		}
		
		@JavascriptInterface
		public void paytype(String payurl) {
			
			if (!TextUtils.isEmpty(payurl)) {
				// The first character of payurl is dropped before it is joined to the fixed host;
				// for example "/pay?payment=eco" becomes host plus "pay?payment=eco". A URL that
				// matches none of the three markers does nothing.
				payurl = "http://app.example/" + payurl.substring(1);
				if (payurl.contains("payment=aliapp")) {
					new Pay(ProgressWebView.this, context, Pay.payTypeArgs.Alipay)
							.getHtmlString(payurl);
				} else if (payurl.contains("payment=tongapp")) {
					new Pay(ProgressWebView.this, context, Pay.payTypeArgs.weipay)
							.getHtmlString(payurl);
				} else if (payurl.contains("payment=eco")) {
					new Pay(ProgressWebView.this, context, Pay.payTypeArgs.Ecopay)
							.getHtmlString(payurl);
				}
			}
		}
	}
}
