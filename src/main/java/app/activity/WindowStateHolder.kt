/*
 * Switches an Activity into an immersive, screen-on, edge-to-edge mode and later puts it back.
 * apply() snapshots the window flags, system-bar visibility, cutout mode and action-bar visibility
 * into a State before changing anything. restore() replays that snapshot once and then discards
 * it. savedState serves as both the snapshot and the applied marker, so a second apply() is
 * ignored until restore() runs, and restore() without apply() does nothing.
 */
package app.activity

import android.app.Activity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import core.BuildUtils

/**
 * Activity 窗口显示状态管理器
 *
 * 成对使用 apply / restore：
 * - apply() 隐藏系统栏进入全屏，保持屏幕常亮，内容延伸至刘海区域，并隐藏 ActionBar
 * - restore() 恢复 apply() 前保存的窗口状态
 */
abstract class WindowStateHolder(private val activity: Activity) {
    /**
     * apply() 前的 Activity 窗口原始状态。
     */
    private data class State(
        var windowFlags: Int = 0,
        var actionBarShowing: Boolean = false,
        var systemBarsVisible: Boolean = false,
        var layoutInDisplayCutoutMode: Int? = null,
    )

    /**
     * Set once apply() has taken its snapshot and cleared at the start of restore(), so it is
     * non-null only between those two calls.
     */
    private var savedState: State? = null

    /**
     * 应用窗口状态：隐藏系统栏，设置全屏，处理刘海屏，保持屏幕常亮
     */
    open fun apply() {
        // 已经应用过，不再重复应用
        if (savedState != null) return

        val window = activity.window
        val decorView = window.decorView
        val windowAttrs = window.attributes

        val state = State()

        // 保存当前窗口标志
        state.windowFlags = windowAttrs.flags

        // 保存系统栏可见状态
        val controller = ViewCompat.getRootWindowInsets(decorView)
        // With no root insets, the bars are recorded as visible, so restore() will show them.
        state.systemBarsVisible = controller?.isVisible(WindowInsetsCompat.Type.systemBars()) ?: true

        // 保存刘海屏模式
        if (BuildUtils.ShareVersionCheck.apiLevel() >= 28) {
            @Suppress("NewApi")
            state.layoutInDisplayCutoutMode = windowAttrs.layoutInDisplayCutoutMode
        }

        // 保存 ActionBar 可见状态
        if (activity is AppCompatActivity) {
            // An activity with no support action bar records false, so restore() never shows one
            // for it.
            state.actionBarShowing = activity.supportActionBar?.isShowing ?: false
        }

        // 全部保存完成后再记录状态
        savedState = state

        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 内容延伸到系统栏下方，并扩展到刘海区域
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (BuildUtils.ShareVersionCheck.apiLevel() >= 28) {
            // This edits the attributes object the flags were read from; assigning
            // window.attributes is what makes the new cutout mode take effect.
            CutoutCompat.setLayoutInDisplayCutoutMode(windowAttrs, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
            window.attributes = windowAttrs
        }
        // 仅在 decorView 已附加到窗口时隐藏系统栏，滑动可临时显示
        if (decorView.isAttachedToWindow) {
            // When the decor view is not yet attached, the bars are left as they are, although
            // flags and cutout mode have already changed.
            val controller = WindowInsetsControllerCompat(window, decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
        }

        // 隐藏 ActionBar
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.hide()
        }
    }

    /**
     * 恢复窗口状态。
     *
     * 若未应用过 [apply]，则不执行任何操作（防护重复调用）。
     */
    open fun restore() {
        val state = savedState ?: return

        // 先清空状态，防止重复恢复
        savedState = null

        val window = activity.window
        val decorView = window.decorView
        val windowAttrs = window.attributes

        // 恢复窗口标志
        windowAttrs.flags = state.windowFlags
        // Writing back the whole saved value drops FLAG_KEEP_SCREEN_ON unless it was set before
        // apply(), and also overwrites any flag changes made in between.
        window.attributes = windowAttrs

        // 恢复刘海屏模式
        if (BuildUtils.ShareVersionCheck.apiLevel() >= 28) {
            // The mode stays null when the snapshot was taken below API 28, so nothing is restored
            // in that case.
            state.layoutInDisplayCutoutMode?.let { mode ->
                val currentAttrs = window.attributes
                CutoutCompat.setLayoutInDisplayCutoutMode(currentAttrs, mode)
                window.attributes = currentAttrs
            }
        }

        // 恢复系统栏内边距适配
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // 恢复系统栏显示状态
        if (decorView.isAttachedToWindow) {
            val controller = WindowInsetsControllerCompat(window, decorView)
            // Example: if the bars were hidden before apply(), systemBarsVisible is false, so
            // restore() keeps them hidden.
            if (state.systemBarsVisible) {
                controller.show(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            }
        }

        // 恢复 ActionBar 可见状态
        if (activity is AppCompatActivity && state.actionBarShowing) {
            // An action bar that was hidden before apply() stays hidden, since this step only ever
            // shows it.
            activity.supportActionBar?.show()
        }
    }
}
