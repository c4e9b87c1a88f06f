package sysinfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import core.AppContextHolder

/**
 * Classifies the active network by its transport through ConnectivityManager.
 */
object NetworkInfo {
    /** "WIFI", "CELLULAR", "ETHERNET", "OTHER" or "NONE". */
    @JvmStatic
    fun networkType(): String {
        val cm = AppContextHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When the active network has no capabilities, for instance because there is no active
        // network, the result is NONE.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "NONE"
        // Checked in this order, so a network with both Wi-Fi and cellular transports reports
        // WIFI, and Bluetooth or VPN-only transports fall to OTHER.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }
}
