/*
 * Reads the cutout from FFAPI.MainActivity's decor view at call time, so the answer follows the
 * current window and insets rather than a cached value.
 */
package com.ixlevan.sigma;

import android.os.Build;
import android.view.WindowInsets;

/**
 * Display cutout (notch) query for the host activity. Cutouts exist from Android 9; earlier
 * releases, no activity, or a window not yet attached give false.
 */
public class DisplayCutoutAPI {
    public static boolean HasDisplayCutout() {
        if (FFAPI.MainActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;
        WindowInsets insets = FFAPI.MainActivity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
