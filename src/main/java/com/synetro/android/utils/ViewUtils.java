package com.synetro.android.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

/**
 * View helpers. Null views are ignored.
 */
public class ViewUtils {

    /**
     * Shows the view (VISIBLE) or removes it from the layout (GONE).
     */
    public static void setVisibility(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the same visibility (View.VISIBLE, INVISIBLE or GONE) on every view.
     */
    public static void setVisibility(int visibility, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Sets the image alpha (0-255) on every view.
     */
    @SuppressWarnings("deprecation")
    public static void setImageAlpha(int alpha, ImageView... views) {
        if (views == null) {
            return;
        }
        for (ImageView view : views) {
            if (view != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setImageAlpha(alpha);
                } else {
                    view.setAlpha(alpha);
                }
            }
        }
    }

    /**
     * Sets the background drawable with the call the running API level offers.
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The action bar's height, or the theme's action-bar size while it has not been laid out yet;
     * 0 without an action bar.
     */
    public static int getActionbarHeight(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        int height = actionBar != null ? actionBar.getHeight() : 0;
        if (height <= 0) {
            TypedValue typedValue = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                height = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
            }
        }
        return height;
    }
}
