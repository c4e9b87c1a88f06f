/*
 * isDebug tests the host app's FLAG_DEBUGGABLE bit. ShareVersionCheck.release returns an empty
 * string when Build.VERSION.RELEASE is null.
 */
package core

import android.content.pm.ApplicationInfo
import android.os.Build

object BuildUtils {
    /** Whether the host app is a debuggable build. */
    @JvmStatic
    fun isDebug(): Boolean =
        (AppContextHolder.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    object ShareVersionCheck {
        @JvmStatic
        fun release(): String = Build.VERSION.RELEASE ?: ""

        @JvmStatic
        fun apiLevel(): Int = Build.VERSION.SDK_INT
    }
}
