/*
 * Appends the clicked button's label to the password display, up to the owner's maxLength, after
 * first undoing any error background left by a failed confirm.
 */
package com.brinetec.android.plugin.keyboard;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.brinetec.android.plugin.PluginResources;

/** 数字点击监听 */
final class DigitClickListener implements View.OnClickListener {

    final PasswordKeyboard owner;

    DigitClickListener(PasswordKeyboard owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // 恢复PW框背景色
        if (owner.errorShown) {
            int id0 = PluginResources.getResourceId(owner.activity, "drawable",
                    "brinetec_keyboard_pw_bg0");
            owner.inputContainer.setBackgroundResource(id0);
            owner.errorShown = false;
        }
        Button button = (Button) v;
        v.setPressed(true);
        CharSequence crs = owner.passwordView.getText();

        // The appended character is the button's current text, not its position, since the labels
        // are shuffled. An empty display always accepts a digit, and a display already at
        // maxLength ignores the click.
        if (TextUtils.isEmpty(crs) || crs.length() < owner.maxLength) {
            CharSequence btn = button.getText();
            crs = new StringBuilder(owner.passwordView.getText()).append(btn)
                    .toString();
            owner.passwordView.setText(crs);
        }
    }
}
