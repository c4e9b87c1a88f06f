/*
 * Reports false when the connectivity service is missing or there is no active network; the check
 * uses the deprecated activeNetworkInfo.
 */
package monitor

import android.content.Context
import android.net.ConnectivityManager
import core.AppContextHolder

object NetworkState {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = AppContextHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
