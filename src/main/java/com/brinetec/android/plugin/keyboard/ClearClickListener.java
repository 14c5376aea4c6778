/*
 * Deletes the last character of the owning keyboard's password display each time the bound key is
 * clicked.
 */
package com.brinetec.android.plugin.keyboard;

import android.view.View;

/** 退格键监听 */
final class ClearClickListener implements View.OnClickListener {
	final PasswordKeyboard owner;

	ClearClickListener(PasswordKeyboard owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		String text = owner.passwordView.getText().toString();
		if (null != text && text.length() > 1) {
			text = text.substring(0, text.length() - 1);
			owner.passwordView.setText(text);
		} else {
			// Length 0 or 1, e.g. "7", leaves nothing, so the text is cleared.
			owner.passwordView.setText(null);
		}
	}
}
