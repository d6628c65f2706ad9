/*
 * On-screen digit pad that edits a bound EditText. Child buttons are found by id. On each click
 * the button's tag is read as a key code, which either inserts a digit at the cursor or deletes
 * the character before it. build must run after the child views exist: it attaches the click
 * handler to every button and suppresses the system soft keyboard for the host activity and the
 * field.
 */
package com.renvevan.ads.util.custom;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvevan.ads.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

//数字键盘View
public class NumberKeyBoardView extends LinearLayout implements View.OnClickListener {
    /**
     * Buttons in the order 0 to 9, then delete. Each id must resolve to a view, because build
     * calls setOnClickListener on every entry.
     */
    private List<View> viewList;
    // 绑定输入框
    private EditText mEditText;
    // 按钮监听
    private View.OnClickListener sureListener;
    // 删除键
    private static final int KEYCODE_DELETE = -1;
    private static final int KEYCODE_SURE = -2;
    private AppCompatActivity activity;

    public NumberKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onFinishInflate runs here and again from the inflater. Each call replaces viewList with
        // a fresh lookup, so build uses whichever lookup ran last.
        onFinishInflate();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        viewList = new ArrayList<>();

        viewList.add(findViewById(R.id.view_number_keyboard_zeroBt));//0
        viewList.add(findViewById(R.id.view_number_keyboard_oneBt));//1
        viewList.add(findViewById(R.id.view_number_keyboard_twoBt));//2
        viewList.add(findViewById(R.id.view_number_keyboard_threeBt));//3
        viewList.add(findViewById(R.id.view_number_keyboard_fourBt));//4
        viewList.add(findViewById(R.id.view_number_keyboard_fiveBt));//5
        viewList.add(findViewById(R.id.view_number_keyboard_sixBt));//6
        viewList.add(findViewById(R.id.view_number_keyboard_sevenBt));//7
        viewList.add(findViewById(R.id.view_number_keyboard_eightBt));//8
        viewList.add(findViewById(R.id.view_number_keyboard_nineBt));//9
        viewList.add(findViewById(R.id.view_number_keyboard_delIb));//Xoa
    }

    /**
     * 绑定输入框
     * 点击数字键盘 -> 输入框
     * 这里是通过获取输入框，拼接输入框内容
     */
    public void build(AppCompatActivity activity, EditText edit) {
        this.activity = activity;
        this.mEditText = edit;
        for (int i = 0; i < viewList.size(); i++) {
            viewList.get(i).setOnClickListener(this);
        }
        hideSystemSoftKeyboard();
    }

    /**
     * 隐藏系统软键盘
     */
    private void hideSystemSoftKeyboard() {
        // On API 10 and below, the field's input type is cleared. Newer versions hide soft input
        // for the window and switch off showing it on focus, through a method name chosen by API
        // level (below 17 or from 17).
        if (Build.VERSION.SDK_INT <= 10) {
            mEditText.setInputType(InputType.TYPE_NULL);
        } else {
            this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Method method;
                if (Build.VERSION.SDK_INT < 17) {
                    method = EditText.class.getMethod("setSoftInputShownOnFocus",
                            boolean.class);
                } else {
                    method = EditText.class.getMethod("setShowSoftInputOnFocus",
                            boolean.class);
                }
                method.setAccessible(false);
                method.invoke(mEditText, false);
            } catch (Exception e) {
                e.printStackTrace();
                // If reflection fails, the error is reported to Crashlytics and only the window
                // soft-input mode keeps the keyboard hidden.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * 设置确认键监听
     */
    public void setSureListener(View.OnClickListener listener) {
        sureListener = listener;
    }

    /**
     * 按钮监听
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The tag must be a numeric string, or parseInt throws. Tags 48 to 57 are the character
        // codes of '0' to '9', so tag "53" inserts '5'. Tag "-1" deletes, and other values are
        // ignored.
        int keyCode = Integer.parseInt(v.getTag() + "");
        Editable editable = mEditText.getText();
        int start = mEditText.getSelectionStart();
        if (keyCode >= 48 && keyCode <= 57) {// 入力
            editable.insert(start, Character.toString((char) keyCode));
        } else if (keyCode == KEYCODE_DELETE) {// 削除
            rollBack(editable, start);
        }
    }

    /**
     * 删除输入框数字
     *
     * @param editable 可编辑
     * @param start    选择开始
     */
    private void rollBack(Editable editable, int start) {
        // Removes the character just before the cursor: "123" with the cursor at 3 becomes "12".
        // At position 0 nothing is removed.
        if (editable != null && editable.length() > 0) {
            if (start > 0) {
                editable.delete(start - 1, start);
            }
        }
    }
}
