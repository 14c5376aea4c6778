/*
 * Holds one push message; PollingService fills it from JSON and passes it through its handler.
 */
package com.lansalix.tongcheng.mode;

import java.io.Serializable;

/**
 * 推送消息
 */
public class NotificaitonMode implements Serializable{
	public int err;
	public String msg;
	public String icon;
	public String title;
	public String content;
	public String type;
}
