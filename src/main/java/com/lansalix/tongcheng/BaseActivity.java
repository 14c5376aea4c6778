/*
 * Hosts the main screen: a progress-aware WebView whose page is chosen by a bottom radio group,
 * with refresh, back and retry/network-settings controls. onCreate wires views and listeners,
 * loads the first tab, registers the payment broadcast receiver, builds a device identifier string
 * for install reporting, and starts the analytics, push and WXAPI SDKs. Picked or photographed
 * images go back to the web page's pending upload callback through onActivityResult, and camera
 * shots are cropped first. Back presses step through web history, then need a second press within
 * three seconds to finish.
 */
package com.lansalix.tongcheng;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobile.appmon.ActiveManager;
import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lansalix.tongcheng.configs.Urls;
import com.lansalix.tongcheng.utils.MakeUrl;
import com.lansalix.tongcheng.utils.UpdateManager;
import com.lansalix.tongcheng.utils.Utils;
import com.lansalix.tongcheng.view.ProgressWebView;
import com.lansalix.tongcheng.view.WebVIewClientDefault;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity{
	private final String mPageName = "BaseActivity";
	
	public ProgressWebView wv;
	private ImageView news_detail_refresh;
	private ImageView iv_goBack;
	private RadioButton btn_webmessages;
	private RadioGroup radioGroup;
	
	private ViewSwitcher loadingswitch;
	private ViewSwitcher webswitch;

	private BroadcastReceiver brinetecPayBroadcastReceiver;
	/**
	 * Action matched by EcoBroadcastReceiver; its extras carry the payment response JSON.
	 */
	public static final String BROADCAST_PAY_END = "com.lansalix.tong";

	/**
	 * Volatile because a Timer thread resets it while the UI thread increments it in onKeyDown.
	 */
	private volatile int keyBackClickCount;
	
	/**
	 * Request codes checked in onActivityResult; each must differ from the others.
	 */
	public static final int FILECHOOSER_RESULTCODE = 222;
	public static final int TAKE_BIG_PICTURE=1;
	public static final int CROP_BIG_PICTURE=3;
	public static final int CAMERA_WITH_DATA = 3023;
	/**
	 * Set when a photo result arrives and read again when the crop result returns.
	 */
	private Uri imageUri;
	
	private Toast toast = null;
	/**
	 * The receiver keeps this WebView and activity; it is unregistered in onDestroy.
	 */
	private void initBrinetecPayBroadcastReceiver(WebView wv) {
		brinetecPayBroadcastReceiver = new EcoBroadcastReceiver(wv,this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_PAY_END);
		intentFilter.addCategory("android.intent.category.DEFAULT");
		registerReceiver(brinetecPayBroadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		//初始化友盟
        MobclickAgent.setDebugMode(true);
        MobclickAgent.updateOnlineConfig(this);
        
		// Views must be looked up before initListenter attaches listeners to them, and before wv
		// gets its client and first URL.
		this.initCommounView();  //初始化控件
		
		this.initListenter(); //添加事件
		Utils.initCookie(this);
		WebVIewClientDefault mWebViewClient = new WebVIewClientDefault(this);
		wv.setWebViewClient(mWebViewClient);
		
		this.loadUrl(R.id.btn_webspace);
		this.initBrinetecPayBroadcastReceiver(wv); // 广播
		
		TelephonyManager tm  = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String SimSerialNumber = tm.getSimSerialNumber();
		String ANDROID_ID = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
		String mobile = tm.getLine1Number();
		
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info.getMacAddress();
		
		// Despite its name, this joins the SIM serial, ANDROID_ID, line number and Wi-Fi MAC with
		// commas. Any null part appears as the text "null", e.g. "null,abc,null,mac".
		String imei =  SimSerialNumber+ "," + ANDROID_ID + "," + mobile+","+mac;
		Log.i("IMEI", "imei read");
		// When initInstall returns false, the start is reported with the same identifier and an
		// update check runs.
		if (!Utils.initInstall(this, imei)) {
			Utils.startApp(this, imei);
			UpdateManager manager = UpdateManager.getUpdateManager();
			manager.checkAppUpdate(this, false);
		}
		
		ActiveManager.sendActive(getApplicationContext());
		//注册微信
		final IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		JPushInterface.init(this);
		Utils.initRegistration(this,JPushInterface.getRegistrationID(this));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(getClass().getSimpleName(), "onNewIntent ");
		if (intent != null) {
			// -1 means no menu was requested. Any other id loads that tab, but the messages tab is
			// checked whatever id arrives.
			int menuid = intent.getIntExtra(INTENT_MENUID, -1);
			if (menuid != -1) {
				loadUrl(menuid);
				btn_webmessages.setChecked(true);
			}
		}
		super.onNewIntent(intent);
	}
	
	public static final String INTENT_MENUID = "menuid";
	
	public void initCommounView(){
		wv = (ProgressWebView) findViewById(R.id.wv);
		news_detail_refresh = (ImageView) findViewById(R.id.news_detail_refresh);
		iv_goBack= (ImageView) findViewById(R.id.iv_goBack);
		radioGroup = (RadioGroup) findViewById(R.id.rg_choose);
		btn_webmessages = (RadioButton) findViewById(R.id.btn_webmessages);
		loadingswitch = (ViewSwitcher) findViewById(R.id.loadingswitch);
		webswitch = (ViewSwitcher) findViewById(R.id.webswitch);
	}
	
	private void initListenter(){
		View v = webswitch.findViewById(R.id.tryonnector);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				wv.reload();
			}
		});
		v = webswitch.findViewById(R.id.setwifi);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Newer versions open the general settings screen; GINGERBREAD_MR1 and older open
				// wireless settings.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ) {
				    startActivity(new Intent(Settings.ACTION_SETTINGS));
				} else {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			}
		});
		for(int i = 0;i < radioGroup.getChildCount();i++){
			// Every child of the radio group loads the page mapped to its own view id in loadUrl.
			radioGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					wv.clearHistory();
					loadUrl(v.getId());
				}
			});
		}
		news_detail_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wv.reload();
			}
		});
		iv_goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(wv.canGoBack())//如果当前页不是第一页，则后退
				{
					wv.goBack();
				}
			}
		});
	}
	
	/**
	 * Back first walks web history. On the first page, the first press shows a hint and starts a
	 * 3000 ms timer that zeroes the count. A second press before that finishes the activity;
	 * onResume also resets the count.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (wv.canGoBack()) {// 如果当前页不是第一页，则后退
				wv.goBack();
			} else {
				switch (keyBackClickCount++) {
				case 0:
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {// 3秒后重置返回键计数
						public void run() {
							keyBackClickCount = 0;
							timer.cancel();
						}
					}, 3000);
					break;
				case 1:
					finish(); // 关闭activity，结束程序
					break;
				}
			}
		}
		// Back is always reported as handled, so the default back behaviour never finishes the
		// activity directly.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Clears any pending upload callback before the activity goes away, then drops the payment
		// receiver.
		wv.getProgressChromeClient().clearMessage();
		if (brinetecPayBroadcastReceiver != null) {
			unregisterReceiver(brinetecPayBroadcastReceiver); // 取消注册PayecoPay广播
			brinetecPayBroadcastReceiver = null; // 清空监听器
		}
		super.onDestroy();
	}
	
	/**
	 * Requests a 4:5 crop written back into the same uri; return-data false means the result comes
	 * through that file, not the intent.
	 */
	private void cropImageUri(Uri uri,int outputX,int outputY,int requestCode){  
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 4);  
        intent.putExtra("aspectY", 5);  
        intent.putExtra("outputX", outputX);  
        intent.putExtra("outputY", outputY);  
        intent.putExtra("scale", true);  
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);  
        intent.putExtra("return-data", false);  
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
        intent.putExtra("noFaceDetection", true); // no face detection  
        startActivityForResult(intent, requestCode);  
    } 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		ValueCallback<Uri> mUploadMessage = wv.getProgressChromeClient().getmUploadMessage();
		// Any cancelled or failed result clears the pending upload so the page's file chooser is
		// not left waiting.
		if (resultCode!=RESULT_OK) { //如果取消
			wv.getProgressChromeClient().clearMessage();
		}else{
			if (requestCode == FILECHOOSER_RESULTCODE) { //选择图片
				if (null == mUploadMessage) {
			        return;
			    }
			    Uri result = null;
			    if (intent != null && resultCode == RESULT_OK) {
			        result = intent.getData();
			    }
			    if (result == null) {
			    	wv.getProgressChromeClient().clearMessage();
			    }else{
			    	mUploadMessage.onReceiveValue(result);
			    }
			}else if(requestCode == TAKE_BIG_PICTURE){ //拍照结果
				// Camera output is read from the fixed ProgressWebView location and cropped to
				// 400x500, which matches the 4:5 aspect.
				imageUri = Uri.parse(ProgressWebView.IMAGE_FILE_LOCATION);
				if (imageUri == null) {
					wv.getProgressChromeClient().clearMessage();
				}else{
					cropImageUri(imageUri, 400, 500, CROP_BIG_PICTURE);
				}
			}else if(requestCode == CROP_BIG_PICTURE){ //裁剪结果
				if (imageUri != null) {
					if (mUploadMessage!=null) {
						mUploadMessage.onReceiveValue(imageUri);
					}
				}else{
					wv.getProgressChromeClient().clearMessage();
				}
			}
		}
	}
		    
	/**
	 * Maps a tab view id to its page URL with the device id appended; an unknown id loads nothing.
	 */
	private void loadUrl(int id) {
		String device = Utils.getsDeviceID(this);
		switch (id) {
			case R.id.btn_webspace:
				wv.loadUrl(MakeUrl.getWebUrl(Urls.webspace + "&device=" + device, null));
			break;
			case R.id.btn_websearch:
				wv.loadUrl(MakeUrl.getWebUrl(Urls.websearch + "&device=" + device, null));
			break;
			case R.id.btn_webmessages:
				wv.loadUrl(MakeUrl.getWebUrl(Urls.webmessages + "&device=" + device, null));
			break;
			case R.id.btn_webprofile:
				wv.loadUrl(MakeUrl.getWebUrl(Urls.webprofile + "&device=" + device, null));
			break;
		}
	}
	
	
	
	
	/**
	 * Child 1 of loadingswitch is the loading indicator and child 0 hides it.
	 */
	public void showProgress(){
		loadingswitch.setDisplayedChild(1);
	}
	public void hideProgress(){
		loadingswitch.setDisplayedChild(0);
	}
	
	@Override
	public void onResume() {
	    JPushInterface.onResume(this); 
	    // Each resume starts the double-back-to-exit count from zero.
	    keyBackClickCount = 0;
	    MobclickAgent.onResume(this);
	    MobclickAgent.onPageStart(mPageName);
	    super.onResume();
	    StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		JPushInterface.onPause(this); 
		MobclickAgent.onPageEnd(mPageName);
	    MobclickAgent.onPause(this);
	    super.onPause();
	    StatService.onPause(this);
	}
	
	/**
	 * Cancels any earlier toast. Either branch below then makes a new one, so each call shows a
	 * fresh toast with msg and len.
	 */
	public void showToast(String msg,int len){
		if(toast != null){
			toast.cancel();
		}
		boolean show = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			show = false;
		}
		if(toast == null && show || !show){
			toast = Toast.makeText(this, msg, len);
		}
		if(toast != null && show){
			toast = Toast.makeText(this, msg, len);
		}

		toast.show();
	}
}
