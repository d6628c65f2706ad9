package com.renvevan.ads.util.custom;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

/**
 * Spacer for the status bar area. Below Android 8.0 its height is 24dp; otherwise it stays 0. Its
 * width always follows the parent's measure spec.
 */
public class BaseStatusBar extends View {
    private int mStatusBarHeight;
    public BaseStatusBar(Context context) {
        this(context, null);
    }

    public BaseStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Handles setting transparent status bar for below Android 8.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Translucent status bar
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Handles setting transparent status bar for below Android 8.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // A fixed 24dp is used rather than the inset value; at density 2.0 that is 48px.
            mStatusBarHeight = dpToPx(24);
            // Consuming the insets keeps later views from also receiving them.
            insets = insets.consumeSystemWindowInsets();
        }
        return insets;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Handles setting transparent status bar for below Android 8.0
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, mStatusBarHeight);
    }

    /**
     * Convert dp to px.
     *
     * @param dp the dp
     * @return the int
     */
    private int dpToPx(float dp) {
        // Uses the system display density, not the density of this view's context.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
