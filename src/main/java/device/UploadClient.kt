/*
 * Reports Build.MODEL and Build.BRAND, giving an empty string in place of null.
 */
package device

import android.os.Build

object UploadClient {
    @JvmStatic
    fun deviceModel(): String = Build.MODEL ?: ""

    @JvmStatic
    fun deviceBrand(): String = Build.BRAND ?: ""
}
