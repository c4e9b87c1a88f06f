/*
 * Base for login platform plugins: a component declares its platform ids and builds the
 * per-platform objects, and callers ask it for those objects by platform type.
 */
package login.session

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import auth.login.LoginActivityBase
import auth.login.LoginProvider
import auth.login.LoginRefresher
import plugin.AbstractIdSetPlugin

/**
 * A login platform plugin, found through ServiceLoader (META-INF/services/login.session.LoginComponent).
 * Each component names the platform types it handles and creates the objects for them.
 */
abstract class LoginComponent : AbstractIdSetPlugin() {

    abstract fun supportedPlatformTypes(): IntArray

    /**
     * The plugin base reads supportedIds, so the ids are taken from supportedPlatformTypes on
     * every read.
     */
    override val supportedIds: IntArray
        get() = supportedPlatformTypes()

    open fun supportsPlatform(platform: Int): Boolean = supports(platform)

    /** The handler that runs this platform's login inside the login proxy activity. */
    open fun createActivityHandler(
        type: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginActivityBase? = null

    /**
     * The creators default to null, so a component overrides only the objects its platform offers.
     */
    open fun createRefresher(type: Int, activity: Activity): LoginRefresher? = null

    /** The platform's third-party sign-out, run at logout. */
    open fun createProvider(type: Int, activity: Activity): LoginProvider? = null
}
