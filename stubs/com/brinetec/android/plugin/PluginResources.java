/*
 * Stand-in for the payment plugin's resource and crypto helper: resources are looked up in the app by
 * type and name; encrypt is AES under a key drawn from the app's package name, Base64 out, null on failure.
 */
package com.brinetec.android.plugin;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PluginResources {
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String encrypt(Context context, String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(sealed, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
