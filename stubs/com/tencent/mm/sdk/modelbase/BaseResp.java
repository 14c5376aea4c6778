/* Stand-in for the WeChat SDK: a reply. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public String openId;

	public abstract int getType();
}
