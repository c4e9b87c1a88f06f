package sysinfo

import android.app.ActivityManager
import android.content.Context
import android.os.StatFs
import core.AppContextHolder

/**
 * Reports memory and data-partition space as decimal byte counts in strings.
 */
object StorageInfo {
    /** Available memory in bytes, as text. */
    @JvmStatic
    fun freeMemory(): String {
        val am = AppContextHolder.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // availMem is the system-wide available RAM, not this app's heap.
        return ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.availMem.toString()
    }

    /** Free bytes on the app's data partition, as text. */
    @JvmStatic
    fun freeDiskSpace(): String = StatFs(AppContextHolder.context.filesDir.path).availableBytes.toString()
}
