/*
 * Inflates a bar layout into the given parent and looks its buttons up by id; the two subclasses
 * differ only in the layout they pass.
 */
package navigation

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixlevan.sigma.R

/**
 * The web view's navigation bar, inflated into the activity's root layout.
 */
abstract class NavigationBar(activity: Activity, parent: View, layout: Int) {
    /**
     * The view is inflated with attachToRoot false and then added, so the parent owns it; the
     * parent must be a ViewGroup or the cast throws.
     */
    val root: View = LayoutInflater.from(activity).inflate(layout, parent as ViewGroup, false)
        .also { parent.addView(it) }

    /**
     * Each lookup throws if the layout lacks the id.
     */
    fun closeButton(): View = root.findViewById<View>(R.id.navigation_close)!!
    fun backButton(): View = root.findViewById<View>(R.id.navigation_back)!!
    fun forwardButton(): View = root.findViewById<View>(R.id.navigation_forward)!!
    fun reloadButton(): View = root.findViewById<View>(R.id.navigation_reload)!!
    fun navigationIcon(): View = root.findViewById<View>(R.id.navigation_icon)!!
}

class HorizontalNavigationBar(activity: Activity, parent: View) :
    NavigationBar(activity, parent, R.layout.navigation_bar_horizontal)

class VerticalNavigationBar(activity: Activity, parent: View) :
    NavigationBar(activity, parent, R.layout.navigation_bar_vertical)
