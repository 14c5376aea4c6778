/*
 * Constants for building request URLs: two base addresses, relative page and endpoint paths, a
 * channel code and the WeChat app id. MakeUrl puts BASIC_WEB_URL in front of the web paths and
 * BASIC_APP_URL in front of the app endpoint names.
 */
package com.lansalix.tongcheng.configs;

/** 地址 */
public class Urls {
	/** 服务器根地址 */
	public final static String BASIC_WEB_URL = "https://ai.company.example/";
	public final static String BASIC_APP_URL = "https://www.company.example/app/andriod/";
	/**
	 * Download prefix; Update.getDownloadUrl appends the apk name to it.
	 */
	public static final String downapp="https://static.company.example/";
	/** 网络接口 */
	public final static int URL_OBJ_TYPE_NEWS = 0;

	/**
	 * Relative page paths for MakeUrl.getWebUrl; most already carry a query, so extra parameters
	 * are joined with &.
	 */
	public final static String webreg = "reg.html?app=andriod";// 注册
	public final static String weblogin = "login.html?app=andriod";																		// 登入
	public final static String webspace = "match/space.html?app=tong&version=1.2";	// 空间
	public final static String webprofile = "profile?app=andriod&tong=1.2";// 个人资料
	public final static String webpayresult = "pay/show.html?app=tong&version=1.2";// 支付结果
	/**
	 * Endpoint names for MakeUrl.getAppUrl; appnotice is the one PollingService polls.
	 */
	public final static String appupdate="update";//更新
	public final static String appregid="regid";//消息推送
	public final static String applaunch="launch";//启动记录
	public final static String appulevel="ulevel";
	public final static String appbaidu="baidu";
	public final static String appnotice="notice";//推送消息
	public final static String appinstall="install";//安装记录
	public final static String websearch="match/search.html?app=tong&version=1.2";//搜索
	public final static String webmessages="user/messages.html?app=tong&version=1.2";//消息
	/**
	 * MakeUrl adds this as _tf on web URLs and as chanel on app URLs.
	 */
	public final static String appchanel="13001";
	public final static String weblove="love?app=tong&version=1.2";
	/** 微信 AppID */
	public static final String wxappid = "YOUR_WX_APP_ID";
	
}
