/*
 * Sets a window's display-cutout mode only on Android P and later. On older versions the
 * parameters are left unchanged.
 */
package app.activity

import android.os.Build
import android.view.WindowManager

object CutoutCompat {
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) params.layoutInDisplayCutoutMode = mode
    }
}
