/* Stand-in for the payment plugin's text helper. */
package com.brinetec.android.plugin.util.text;

public class StringEmptyChecker {
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
