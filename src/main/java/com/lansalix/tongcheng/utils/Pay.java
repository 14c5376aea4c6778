/*
 * Runs a payment from a WebView page in two stages. getHtmlString shows a progress dialog and
 * fetches order JSON on a background thread, then posts it to handler as RQF_REQUEST, or posts
 * RQF_ERROR. The handler branches on the pay type. Alipay pays on another thread, and that result
 * comes back as RQF_LOGIN and loads the pay-result page. Ecopay opens the plugin activity, and
 * weipay sends a WeChat PayReq.
 */
package com.lansalix.tongcheng.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.alipay.android.msp.demo.Result;
import com.brinetec.android.plugin.BrinetecPluginLoadingActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lansalix.tongcheng.configs.Urls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 支付宝调用跳转，以及回到 webview
 */
public class Pay {
	public static final int RQF_PAY = 1;
	public static final int RQF_LOGIN = 2;
	public static final int RQF_REQUEST = 3;
	public static final int RQF_ERROR = 4;

	// 请求参数
	public static final String URL_PAY_ORDER = "http://203.0.113.49:8080/order.do";
	// 验证签名参数
	public static final String URL_PAY_NOTIFY = "http://203.0.113.49:8080/Notify.do";

	/**
	 * Chooses which branch the handler runs for non-error messages.
	 */
	payTypeArgs typeenum;

	private Context mContext;

	private String paytype;

	private ProgressDialog progressDialog;

	private WebView webview;

	private String TAG="Pay";
	public enum payTypeArgs {
		Alipay, Ecopay, weipay
	}

	/**
	 * For Alipay the context must be an Activity, because doAlipay casts it.
	 */
	public Pay(WebView webview, Context context, payTypeArgs e) {
		mContext = context;
		typeenum = e;
		this.webview = webview;
	}

	private String getOrderInfo(String jsonstr) {
		return Result.getNewOrderInfo(jsonstr);
	}

	/**
	 * AliPay.pay returns its result synchronously, so it runs on its own thread; the result is
	 * posted as RQF_LOGIN and re-enters alipay().
	 */
	private void doAlipay(final String json,final Handler handler) {
		final String orderInfo = getOrderInfo(json);
		Thread payThread = new Thread() {
			public void run() {
				AliPay alipay = new AliPay((Activity) mContext, handler);
				String result = alipay.pay(orderInfo);
				Log.i(TAG,"result = " + result);
				Message msg = new Message();
				msg.what = RQF_LOGIN;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		payThread.start();

	}

	/**
	 * 从网络上获取URL的内容
	 * 
	 * @param url
	 */
	public void getHtmlString(final String url) {

		// progressDialog is set only here, and the handler dismisses it on every message, so this
		// call must come before any message reaches the handler.
		progressDialog = ProgressDialog.show(mContext, "正在启动...", "请等待...", true, true);
		Thread mThread = new Thread() {
			@Override
			public void run() {
				StringBuffer sb = new StringBuffer();
				// 利用URL对象的openStream()方法获得URL资源的字节输入流
				try (InputStream is = new URL(url).openStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
					String str;
					// Lines are joined with no separators.
					while ((str = br.readLine()) != null) {
						sb.append(str);
					}
					String html = sb.toString();
					if (!TextUtils.isEmpty(html) && html.contains("{")) {
						// Keeps the text from the first { through the first }, e.g. ok{"a":1}
						// gives {"a":1}.
						html = html.substring(html.indexOf("{"), (html.indexOf("}") + 1));
						sendMessage(html, RQF_REQUEST);
					} else {
						sendMessage("请求参数异常", RQF_ERROR);
					}
				} catch (MalformedURLException e) {
					sendMessage("请求路径异常", RQF_ERROR);
				} catch (IOException e) {
					sendMessage("请求数据异常", RQF_ERROR);
				}
			}

			private void sendMessage(String html, int message) {
				Message msg = new Message();
				msg.what = message;
				msg.obj = html;
				handler.sendMessage(msg);
			}
		};

		mThread.start();

	}

	/**
	 * Bound to the looper of the thread that builds Pay, so Pay must be constructed on a thread
	 * with a Looper, such as the UI thread; the background threads post here.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Pay.RQF_ERROR) {
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			} else {
				// Alipay passes through here twice: first with the order JSON as RQF_REQUEST, then
				// with the pay result as RQF_LOGIN.
				switch (Pay.this.typeenum) {
				case Alipay:
					alipay(msg, Pay.this.handler);
					break;
				case Ecopay:
					ecopay(msg);
					break;
				case weipay:
					weipay(msg, Pay.this.handler);
					break;
				default:
					break;
				}
				progressDialog.dismiss();
			}
		}

		private void ecopay(Message msg) {
			switch (msg.what) {
			case Pay.RQF_REQUEST:
				Intent intent = new Intent(mContext, BrinetecPluginLoadingActivity.class);
				// Passes the raw order JSON text to the plugin activity under the upPay.Req key.
				intent.putExtra("upPay.Req", (String) msg.obj);
				mContext.startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	// 微信支付
	private void weipay(final Message msg, Handler handler) {
		try {
			// If any of the seven keys is missing, JSONException is thrown, no request is sent,
			// and a toast is shown.
			JSONObject json = new JSONObject((String) msg.obj);
			IWXAPI api = WXAPIFactory.createWXAPI(mContext, Urls.wxappid, false);
			PayReq req = new PayReq();
			req.appId = json.getString("appid");
			req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.nonceStr = json.getString("noncestr");
			req.timeStamp = json.getString("timestamp");
			req.packageValue = json.getString("package");
			req.sign = json.getString("sign");
			api.sendReq(req);
		} catch (JSONException e) {

			e.printStackTrace();
			Toast.makeText(mContext, "请求参数异常", Toast.LENGTH_SHORT).show();
		}

	}

	// 调用alipay支付
	private void alipay(final Message msg, Handler handler) {
		new Result((String) msg.obj);

		switch (msg.what) {

		case Pay.RQF_PAY:
		case Pay.RQF_LOGIN:
			String s = (String) msg.obj;
			// Only results containing 9000 go on to the result page; other results are ignored.
			if (!TextUtils.isEmpty(s) && s.contains("9000")) {
				// The result must contain out_trade_no=". Cutting from there, i becomes the second
				// quote: for out_trade_no="123" the quotes sit at 13 and 17, so orderid is
				// substring(14,17), which is 123.
				int i = s.indexOf("out_trade_no=\"");
				s = s.substring(i);
				i = s.indexOf("\"", 0);
				i = s.indexOf("\"", i + 1);
				final String orderid = s.substring(s.indexOf("\"") + 1, i);
				webview.loadUrl(MakeUrl.getWebUrl(Urls.webpayresult, new HashMap<String, Object>() {
					{
						put("order",orderid);	
					}
				}));
			}
			break;
		case Pay.RQF_REQUEST:
			// 开线程调用支付接口
			String url = (String) msg.obj;
			doAlipay(url,handler);
			break;
		default:
			break;
		}

	}
}
