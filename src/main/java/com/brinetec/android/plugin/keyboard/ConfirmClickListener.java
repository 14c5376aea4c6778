/*
 * Checks the entered password on confirm, then hides the keyboard, encrypts a length-prefixed
 * payload with the salt, and reports the outcome through the shared JS bridge callback.
 */
package com.brinetec.android.plugin.keyboard;

import android.view.View;

import com.brinetec.android.plugin.PluginResources;
import com.brinetec.android.plugin.util.text.StringEmptyChecker;

/** 确定按钮点击监听 */
final class ConfirmClickListener implements View.OnClickListener {
	final PasswordKeyboard owner;

	ConfirmClickListener(PasswordKeyboard owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		// 输入的密码
		String password = owner.passwordView.getText().toString().trim();
		// A short password keeps the popup open with a red background; errorShown lets the next
		// digit or display tap restore it.
		if (password.length() < owner.minLength) {
			owner.showError("密码位数不宜小于" + owner.minLength + "位",
					"brinetec_keyboard_red_bg");
			owner.errorShown = true;
		} else {
			owner.dismiss();
			// Two-digit length prefix: length 6 gives "06", length 12 gives "12".
			String pwLen = (password.length() < 10 ? "0" + password.length()
					: password.length() + "");
			String payload = pwLen + password + owner.salt;
			// 加密
			String encodePayMsg = PluginResources.encrypt(
					owner.passwordView.getContext(), payload);
			if (null != password
					&& !StringEmptyChecker.isEmpty(encodePayMsg)) {

				// Success sends status 0 with the cipher text; an empty encryption result sends
				// status 1 with an error message instead.
				PasswordKeyboard.jsBridge.exeJsMethodFromFuncs(PasswordKeyboard.callbackName,
						0, "", password.length(), encodePayMsg);

			} else {
				PasswordKeyboard.jsBridge.exeJsMethodFromFuncs(PasswordKeyboard.callbackName,
						1, "密码加密出错", password.length(), "");
			}
		}
	}
}
