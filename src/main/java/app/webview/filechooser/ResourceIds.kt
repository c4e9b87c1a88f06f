/*
 * Gives the file chooser's code stable names for the app's navigation bar colors and the
 * navigation bar view id.
 */
package app.webview.filechooser

import com.ixlevan.sigma.R

object ColorRes {
    val navigationBarOverlayBackground = R.color.navigation_bar_overlay_background
    val navigationBarBackground = R.color.navigation_bar_background
}

object IdRes {
    val navigationBar = R.id.navigationBar
}
