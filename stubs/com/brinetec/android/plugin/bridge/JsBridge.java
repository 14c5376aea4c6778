/* Stand-in for the payment plugin's bridge to the page: whoever shows the keyboard says where results go. */
package com.brinetec.android.plugin.bridge;

public abstract class JsBridge {
	public abstract void exeJsMethodFromFuncs(String funcName, int code, String msg, int length, String data);
}
