/*
 * Downloads an image from a URL and decodes it into a Bitmap, answering null when the connection
 * or read fails; the stream is closed either way.
 */
package com.lansalix.tongcheng.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * @Description: 网络图片
 */
public class BitmapUtil {
	/** 取网络图片，取不到时为null */
	public static Bitmap getNetBitmap(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				// decodeStream also returns null when the bytes are not an image.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
