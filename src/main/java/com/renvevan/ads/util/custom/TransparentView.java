/*
 * Passes every touch event that reaches its intercept hook to a callback but never intercepts, so
 * children still receive the touches. setCallback must be called before the first touch, because
 * the callback is used without a null check.
 */
package com.renvevan.ads.util.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TransparentView extends LinearLayout {

    private TouchCallback mCallback;

    public TransparentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TransparentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        this.mCallback.onMotionEvent(ev);
        // Returning false lets the gesture continue to the child under the finger. Later events
        // still pass through here unless a child requests that interception be disallowed.
        return false;
    }

    public void setCallback(TouchCallback touchCallback) {
        this.mCallback = touchCallback;
    }

    public interface TouchCallback {
        void onMotionEvent(MotionEvent event);
    }
}
