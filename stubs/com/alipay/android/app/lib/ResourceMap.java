/* Stand-in for Alipay's SDK resource map: the app only names the class. */
package com.alipay.android.app.lib;

public class ResourceMap {
}
