/* Stand-in for the WeChat SDK: the sign-in reply. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
	public static class Resp extends BaseResp {
		public static final int TYPE = 1;
		public String code;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
