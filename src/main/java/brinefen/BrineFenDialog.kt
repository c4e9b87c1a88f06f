/*
 * Shows a login dialog with one icon per platform id, ordered by the caller's priority list, and
 * reports each login status to an OnLoginListener. The companion's show() sorts the ids and packs
 * them, the params and the theme into arguments, and onCreate reads them back. A click calls
 * LoginManager with a SessionResultListener, which emits into the companion's shared flow. A
 * coroutine started in onCreate collects that flow, forwards each status to the listener, and
 * dismisses the dialog on any terminal status. Keeping the flow in the companion lets results
 * reach a dialog recreated after a configuration change.
 */
package brinefen

import android.app.Activity
import android.app.DialogFragment
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import app.lifecycle.ActivityCallbacksRegistry
import listener.OnLoginListener
import com.ixtefen.sdk.android.login.LoginManager
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.ui.model.BrineFenParams
import errors.ErrorCodes
import errors.ErrorFactory
import errors.ErrorReason
import common.LoginTheme
import app.activity.scopeOf
import core.AppContextHolder
import core.BuildUtils
import databinding.DialogBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import login.remote.LoginErrors
import util.dismissOnError
import util.isDarkTheme
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Every lateinit field is set only after the arguments pass the check in onCreate; onViewCreated
 * tests platformIds so it can tell whether that check passed.
 */
internal class BrineFenDialog : DialogFragment() {
    private lateinit var platformIds: IntArray
    private lateinit var brineFenParams: BrineFenParams
    private lateinit var accountManager: LoginManager
    private var listener: OnLoginListener? = null
    private var theme: LoginTheme = LoginTheme.Default
    private var orientation = 0
    /**
     * The parent job of the result collector; cancelling it stops collection.
     */
    private val scope = SupervisorJob()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ids = arguments.getIntArray(ARG_PLATFORM_IDS)
        val args = arguments
        // From API level 33 the typed getParcelable overload is used; earlier levels cast the
        // untyped result, so a wrong type becomes null.
        val aggregatedParams = if (BuildUtils.ShareVersionCheck.apiLevel() >= 33) {
            args.getParcelable(ARG_AGGREGATED_PARAMS, BrineFenParams::class.java)
        } else {
            args.getParcelable<Parcelable>(ARG_AGGREGATED_PARAMS) as? BrineFenParams
        }
        val themeOrdinal = arguments.getInt(ARG_THEME, LoginTheme.Default.ordinal)
        // A missing or empty id array, or missing params, is reported as INVALID_PARAMETER; the
        // message records which of the three checks failed.
        if (ids == null || ids.isEmpty() || aggregatedParams == null) {
            listener?.onSessionStatusChanged(
                LoginSessionStatus.CLOSED_WITH_ERROR,
                ErrorFactory.create(ErrorCodes.INVALID_PARAMETER, "${ids == null}, ${ids?.isEmpty()} ${aggregatedParams == null}")
            )
            dismissOnError()
            return
        }

        val activity = this.activity
        accountManager = LoginManager(activity)
        platformIds = ids
        brineFenParams = aggregatedParams
        theme = LoginTheme.entries[themeOrdinal]
        // Bundle.getInt returns 0 for an absent key, so 0 means nothing was saved and the current
        // configuration's orientation is used instead.
        orientation = savedInstanceState?.getInt(STATE_PRE_ORIENTATION)?.takeIf { it != 0 } ?: resources.configuration.orientation

        // Reuse the shared result flow if one is still set
        val channel = resultChannel
            ?: MutableSharedFlow<Pair<LoginSessionStatus, ErrorReason?>>(1, 1)
                .also { resultChannel = it }
        // Cancels the collector when the host activity is destroyed.
        ActivityCallbacksRegistry.onDestroyed(activity, ::cancelScopeOnActivity)
        // The coroutine collects on the main thread, and cancelling scope ends it without touching
        // the activity's other coroutines.
        activity.scopeOf().launch(Dispatchers.Main + scope) {
            channel.collect { (status, reason) ->
                listener?.onSessionStatusChanged(status, reason)
                // CREATED and OPENING are intermediate states. Any other status dismisses the
                // dialog, stops collection and clears the shared flow, so the next dialog starts
                // with a fresh one.
                if (status != LoginSessionStatus.CREATED && status != LoginSessionStatus.OPENING) {
                    dismissAllowingStateLoss()
                    scope.cancel()
                    resultChannel = null
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.aggregated_login_dialog, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Skips building the view when onCreate rejected its arguments and dismissed the dialog.
        if (!::platformIds.isInitialized) return
        val binding = DialogBinding.bind(view)
        // Dark forces dark colours, Default follows the activity's current theme, and any other
        // theme uses light colours.
        val darkMode = when (theme) {
            LoginTheme.Dark -> true
            LoginTheme.Default -> isDarkTheme(activity)
            else -> false
        }
        platformIds.forEach { id ->
            val singleIconId = PlatformIconMapper.getIcon(id, darkMode) ?: return@forEach
            val icon = binding.platformIcons.addImageView(singleIconId) {
                onPlatformClicked(id, it)
            }
            applyPlatformBackground(darkMode, id, icon)
        }
        binding.root.setBackgroundResource(if (darkMode) R.drawable.dialog_background_dark else R.drawable.dialog_background)
        setTextColorRes(binding.title, if (darkMode) android.R.color.white else android.R.color.black)
        setTextColorRes(binding.desc, if (darkMode) R.color.desc_text_dark else R.color.desc_text_light)
        binding.closeButton.setOnClickListener(::onCloseClicked)
    }

    override fun onStart() {
        super.onStart()
        applyWindowLayout()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation
            applyWindowLayout()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PRE_ORIENTATION, orientation)
    }

    fun setListener(listener: OnLoginListener?) {
        this.listener = listener
    }

    /**
     * In landscape the width is a fixed 400dp. In portrait it is 360dp capped at the screen width;
     * at density 3.0, 360dp is 1080px, so a 720px-wide screen gives 720.
     */
    private fun calculateWidth(): Int = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, AppContextHolder.context.resources.displayMetrics).roundToInt()
    } else {
        min(resources.displayMetrics.widthPixels, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360f, AppContextHolder.context.resources.displayMetrics).roundToInt())
    }

    private fun startLogin(platformId: Int) {
        // Uses the caller's params for this platform if there are any, otherwise a LoginParams
        // built from the id alone.
        val params = brineFenParams.loginParams.find {
            it.platformType == platformId
        } ?: LoginParams(platformId)
        // The result goes to the shared flow, not straight to the listener, so it can reach
        // whichever dialog instance is collecting.
        accountManager.loginWithParams(params, SessionResultListener())
    }

    private fun cancelScopeOnActivity(activity: Activity) {
        scope.cancel()
    }

    private fun onPlatformClicked(platformId: Int, view: View) {
        startLogin(platformId)
    }

    private fun onCloseClicked(view: View) {
        // Cancelling is reported directly to the listener rather than through the flow, because
        // the collector is removed with the dialog.
        listener?.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, LoginErrors.USER_CANCELLED)
        resultChannel = null
        dismissAllowingStateLoss()
    }

    private fun applyWindowLayout() {
        val window = dialog.window!!
        // The current window attributes are copied first so that only the width and height change.
        WindowManager.LayoutParams().apply {
            copyFrom(window.attributes)

            width = calculateWidth()
            height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = this
        }
        window.setGravity(Gravity.CENTER)
        // The transparent window background lets the rounded dialog background from onViewCreated
        // show.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun setTextColorRes(view: TextView, @ColorRes colorId: Int) {
        view.setTextColor(view.resources.getColor(colorId))
    }

    private fun applyPlatformBackground(darkMode: Boolean, platformId: Int, view: ImageView) {
        // In dark mode a mutated copy of the shared background is tinted, so tinting one icon does
        // not recolour the others. Ids 3, 13, 5 and 6 get their own colours; other ids keep the
        // drawable's default.
        if (darkMode) {
            // Per-platform tint for the shared dark icon background
            @ColorRes val color: Int? = when (platformId) {
                3 -> R.color.platform_3_background
                13 -> R.color.platform_13_background
                5 -> R.color.platform_5_background
                6 -> R.color.platform_6_background
                else -> null
            }
            val gradient = ContextCompat.getDrawable(activity, R.drawable.platform_icon_background_dark)?.mutate() as? GradientDrawable
            if (color != null && gradient != null) {
                gradient.setColor(ContextCompat.getColor(activity, color))
            }
            view.background = gradient
        } else {
            view.setBackgroundResource(R.drawable.platform_icon_background)
        }
    }

    companion object {
        private const val ARG_PLATFORM_IDS = "extra_ids"
        private const val ARG_AGGREGATED_PARAMS = "extra_login_param"
        private const val ARG_THEME = "extra_theme"
        private const val STATE_PRE_ORIENTATION = "extra_pre_orientation"

        /**
         * Lives in the companion so it outlives any single dialog instance; SessionResultListener
         * writes to it without a reference to a dialog. Replay 1 gives a late collector the most
         * recent status.
         */
        private var resultChannel: MutableSharedFlow<Pair<LoginSessionStatus, ErrorReason?>>? = null

        fun show(
            activity: Activity,
            params: BrineFenParams,
            platformIds: List<Int>,
            theme: LoginTheme,
            listener: OnLoginListener?
        ): BrineFenDialog {
            // Example: with priorities [5, 3] and ids [3, 7, 5], the keys are 1, MAX_VALUE and 0,
            // giving [5, 3, 7]. sortedWith is stable, so unlisted ids keep their input order.
            val priorityComparator = PlatformPriorityComparator(params)
            val sortedIds = platformIds.sortedWith(priorityComparator)
            val arg = Bundle().apply {
                putIntArray(ARG_PLATFORM_IDS, sortedIds.toIntArray())
                putParcelable(ARG_AGGREGATED_PARAMS, params)
                putInt(ARG_THEME, theme.ordinal)
            }
            val dialog = BrineFenDialog().apply {
                arguments = arg
                setListener(listener)
            }
            // The tag is what attachListener looks up.
            dialog.show(activity.fragmentManager, "BrineFenDialog")
            return dialog
        }

        /**
         * Gives the listener to a dialog already on screen, such as one restored by the fragment
         * manager; if no such dialog exists, nothing happens.
         */
        fun attachListener(activity: Activity, listener: OnLoginListener?) {
            val fragment = activity.fragmentManager.findFragmentByTag("BrineFenDialog")
            when (fragment) {
                is BrineFenDialog -> fragment.setListener(listener)
                else -> {
                    // Do nothing
                }
            }
        }

        private class PlatformPriorityComparator(private val loginParams: BrineFenParams) : Comparator<Int> {
            override fun compare(lhs: Int, rhs: Int): Int {
                // An id missing from the priority list gets MAX_VALUE, so it sorts after every
                // listed id.
                val lp = loginParams.platformPriorities.indexOf(lhs).takeIf { it != -1 } ?: Int.MAX_VALUE
                val rp = loginParams.platformPriorities.indexOf(rhs).takeIf { it != -1 } ?: Int.MAX_VALUE
                return lp.compareTo(rp)
            }
        }
    }

    /**
     * When no shared flow is set, the status is dropped.
     */
    private class SessionResultListener : OnLoginListener {
        override fun onSessionStatusChanged(status: LoginSessionStatus, reason: ErrorReason?) {
            resultChannel?.tryEmit(status to reason)
        }
    }
}
