/*
 * Window helpers shared by the screens' initToolbar.
 */
package com.alvirex.miotstorylink.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.alvirex.miotstorylink.R;

public class Tools {

    /**
     * Shorthand for the two-argument form, painting the status bar in R.color.colorPrimary.
     */
    public static void setSystemBarColor(Activity act) {
        setSystemBarColor(act, R.color.colorPrimary);
    }

    /**
     * Paints the status bar with the color resource iColorRes.
     */
    public static void setSystemBarColor(Activity act, int iColorRes) {
        // Window.setStatusBarColor exists only from Lollipop, so older systems skip this and keep
        // the theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            // The color only shows when the window draws the system bar background itself and the
            // status bar is not translucent, so both flags come first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // iColorRes is a resource id, resolved here to the actual color value.
            window.setStatusBarColor(act.getResources().getColor(iColorRes));
        }
    }
}
