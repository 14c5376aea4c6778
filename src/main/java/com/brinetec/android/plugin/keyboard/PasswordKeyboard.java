/*
 * Shows a bottom popup numeric keypad whose digit buttons get a fresh random order each time it
 * opens. show2 stores the JS callback name and bridge in static fields, hides the soft keyboard,
 * inflates the layout and builds the popup. The constructor binds the clear, digit, cancel and
 * confirm buttons to listeners that share this instance's passwordView, inputContainer,
 * errorShown, length limits and salt. On confirm, ConfirmClickListener dismisses the popup and
 * sends the encrypted result back through the static bridge.
 */
package com.brinetec.android.plugin.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brinetec.android.plugin.PluginResources;
import com.brinetec.android.plugin.bridge.JsBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 数字键盘验证类
 */
public final class PasswordKeyboard extends PopupWindow {
    Activity activity;
    private View rootView;
    /**
     * Static lookup state, overwritten by each construction; setupDigitButtons depends on both
     * being set first.
     */
    private static String packageName;
    private static Resources resources;
    private int keyboardMode = 0;
    /** 输入框最大长度 */
    int maxLength = 0;
    /** 输入框最小长度 */
    int minLength = 0;
    /**
     * Static so listeners reach them through the class; each show2 call replaces the values of any
     * earlier popup.
     */
    static String callbackName;
    static JsBridge jsBridge;
    private View.OnClickListener digitClickListener = new DigitClickListener(
            this);
    /** 完成 */
    private Button confirmButton;
    /** 显示输入框 */
    LinearLayout inputContainer;
    /**
     * A Button used as a read-only display; the digit and clear listeners edit its text directly.
     */
    Button passwordView;
    /**
     * Set by a failed confirm; cleared once the background is restored by a digit tap or a tap on
     * the display.
     */
    boolean errorShown;
    /**
     * Appended after the password in the payload that ConfirmClickListener encrypts.
     */
    String salt;
    /**
     * resources, packageName and rootView must be assigned before setupDigitButtons, because it
     * resolves every button id through them.
     */
    private PasswordKeyboard(Activity activity, View rootView, int minLen,
            int maxLen, String salt) {
        super(rootView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
                false);
        this.activity = activity;
        resources = activity.getResources();
        packageName = activity.getPackageName();
        this.rootView = rootView;
        keyboardMode = 1;
        maxLength = maxLen;
        this.salt = salt;
        minLength = minLen;
        setupDigitButtons();
        rootView.findViewById(resources.getIdentifier("brinetec_keyboardLayout",
                "id", packageName));
        inputContainer = (LinearLayout) rootView
                .findViewById(PluginResources.getResourceId(activity, "id",
                        "brinetec_keyboard_editText"));
        passwordView = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_keyboard_password", "id", packageName));
        passwordView.setTextColor(Color.BLACK);

        // Tapping the display only restores the normal background after an error; it does not
        // change the text.
        passwordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (errorShown) {
                    int id0 = PluginResources.getResourceId(activity, "drawable",
                            "brinetec_keyboard_pw_bg0");
                    inputContainer.setBackgroundResource(id0);
                    errorShown = false;
                }
            }
        });

        // 设置取消键盘输入按钮
        int cancelButtonId = PluginResources.getResourceId(activity, "id",
                "brinetec_keyborad_cancel");
        // An id of 0 means the layout resource has no cancel button, so that listener is skipped.
        if (cancelButtonId != 0) {
            rootView.findViewById(cancelButtonId).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
        }
        // 设置确认键盘使用完成按钮
        confirmButton = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_confirm_keyboard", "id", packageName));
        confirmButton.setOnClickListener(new ConfirmClickListener(this));
    }

    /**
     * Static entry point. It must run on the UI thread with a visible attachView. It returns the
     * shown popup anchored to the bottom of attachView's window.
     */
    public static PasswordKeyboard show2(Activity activity, View attachView,
            String callback, JsBridge bridge, int minLen, int maxLen,
            String salt) {
        PasswordKeyboard.callbackName = callback;
        PasswordKeyboard.jsBridge = bridge;
        // 取消输入法显示
        InputMethodManager inputMgr = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // The soft keyboard is hidden only when some view has focus and the input method is
        // active.
        if (view != null && inputMgr.isActive()) {
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = layoutInflater.inflate(activity.getResources()
                .getIdentifier("brinetec_plugin_keyboard", "layout",
                        activity.getPackageName()), null);
        PasswordKeyboard keyboard = new PasswordKeyboard(activity, popView,
                minLen, maxLen, salt);
        // A background drawable is set and update() applies it before the popup is shown
        // full-screen at the bottom.
        keyboard.setBackgroundDrawable(new BitmapDrawable());
        keyboard.update();
        keyboard.showAtLocation(attachView, Gravity.BOTTOM, 0, 0);
        return keyboard;
    }

    /** 初始化数字键盘 */
    private void setupDigitButtons() {
        rootView.findViewById(
                resources.getIdentifier("brinetec_digitBodyLayout", "id",
                        packageName)).setVisibility(View.VISIBLE);
        ((Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_clear", "id", packageName)))
                .setOnClickListener(new ClearClickListener(this));

        // Filled in id order digit_0 to digit_9, so slot i is the i-th button on the layout, not
        // the digit it will show.
        List<Button> numberButtons = new ArrayList<Button>();
        Button b1 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_0", "id", packageName));
        Button b2 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_1", "id", packageName));
        Button b3 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_2", "id", packageName));
        Button b4 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_3", "id", packageName));
        Button b5 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_4", "id", packageName));
        Button b6 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_5", "id", packageName));
        Button b7 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_6", "id", packageName));
        Button b8 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_7", "id", packageName));
        Button b9 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_8", "id", packageName));
        Button b10 = (Button) rootView.findViewById(resources.getIdentifier(
                "brinetec_digit_9", "id", packageName));
        numberButtons.add(b1);
        numberButtons.add(b2);
        numberButtons.add(b3);
        numberButtons.add(b4);
        numberButtons.add(b5);
        numberButtons.add(b6);
        numberButtons.add(b7);
        numberButtons.add(b8);
        numberButtons.add(b9);
        numberButtons.add(b10);

        // Slot i's button gets the label numbers[i], so the layout position no longer tells which
        // digit a key enters.
        int[] numbers = shuffleDigits();

        for (int i = 0; i < numberButtons.size(); i++) {
            Button b = numberButtons.get(i);
            b.setOnClickListener(digitClickListener);
            b.setText(String.valueOf(numbers[i]));
        }
        // Only empties this local list; the buttons keep their listeners and labels.
        numberButtons.clear();
    }

    /**
     * 随机数字
     *
     * @return 0-9数字
     */
    private static int[] shuffleDigits() {
        int[] digits = new int[10];
        int[] array = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        Random r = new Random();
        for (int i = 0; i < array.length; i++) {
            int index = r.nextInt(array.length - i);
            digits[i] = array[index];
            array[index] = array[array.length - 1 - i];
        }
        return digits;
    }

    /** 密码有误或未输入 */
    public final void showError(String toastMsg, String backgroundName) {
        int resid = PluginResources.getResourceId(activity, "drawable", backgroundName);
        if (resid > 0 && inputContainer != null) {
            inputContainer.setBackgroundResource(resid);
        }
        Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void dismiss() {
        super.dismiss();
    }

}
