package core

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import config.AppIdProvider
import device.DeviceIdProvider

/**
 * Process-wide SDK state: the application (set by MSDKInitializer) and the current [SdkConfig].
 */
object AppContextHolder {
    private var app: Application? = null

    @Volatile
    private var sdkConfig: SdkConfig = SdkConfig.SdkConfigBuilder().build()

    @JvmField
    val exitDialogManager = ExitDialogManager()

    @JvmStatic
    fun initialize(application: Application) {
        app = application
    }

    @JvmStatic
    fun application(): Application = app ?: throw IllegalStateException("MSDKInitializer has not run")

    @JvmStatic
    val context: Context get() = application()

    @JvmStatic
    var config: SdkConfig
        get() = sdkConfig
        set(value) {
            sdkConfig = value
        }

    @JvmStatic
    fun sdkVersion(): String = "5.15.2"

    /** The storage name prefix of the config, or [default] when none is set. */
    @JvmStatic
    fun getPrefix(default: String): String = sdkConfig.storageNamePrefix ?: default

    @JvmStatic
    fun getChannelSource(): Int = AppIdProvider.sourceId()

    @JvmStatic
    fun isPlatformAppInstalled(platform: Int): Boolean {
        val pkg = PLATFORM_APPS[platform] ?: return false
        return try {
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun getDeviceId(): String = DeviceIdProvider.id()

    private val PLATFORM_APPS = mapOf(3 to "com.facebook.katana", 14 to "com.google.android.play.games")

    fun interface ExitDialogListener {
        fun showExitDialog()
    }

    /**
     * Holds the game's exit-dialog listener. [showExitDialog] hands the request to it and tells
     * whether one was there.
     */
    class ExitDialogManager {
        @Volatile
        private var listener: ExitDialogListener? = null

        fun setListener(listener: ExitDialogListener?) {
            this.listener = listener
        }

        fun showExitDialog(): Boolean {
            val l = listener ?: return false
            l.showExitDialog()
            return true
        }
    }

    enum class SdkEnvironment { PRODUCTION, TEST, DEV }
}
