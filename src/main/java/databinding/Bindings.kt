/*
 * DialogBinding finds every view once in its constructor. requireViewById throws if an id is
 * absent, and bind throws ClassCastException unless the view is a LinearLayout.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixlevan.sigma.R
import com.ixtefen.sdk.android.login.ui.widget.SparseLayout

/** View binding of layout/aggregated_login_dialog. */
class DialogBinding private constructor(val root: LinearLayout) {
    val platformIcons: SparseLayout = root.requireViewById(R.id.platform_icons)
    val title: TextView = root.requireViewById(R.id.title)
    val desc: TextView = root.requireViewById(R.id.desc)
    val closeButton: ImageView = root.requireViewById(R.id.close_button)

    companion object {
        fun bind(view: View) = DialogBinding(view as LinearLayout)
    }
}
