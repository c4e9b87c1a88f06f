/*
 * Inflates the login_web_auth layout and looks up its back, close and web view children once, when
 * the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.browser.BaseWebView
import com.ixlevan.sigma.R

/** View binding of layout/login_web_auth. */
class LoginWebAuthBinding private constructor(val root: LinearLayout) {
    val tvBack: TextView = root.requireViewById(R.id.tv_back)
    val tvClose: TextView = root.requireViewById(R.id.tv_close)
    val webView: BaseWebView = root.requireViewById(R.id.web_view)

    companion object {
        // The view is inflated with a null parent and attachToRoot false, so the caller adds root
        // to its window or dialog itself.
        fun inflate(inflater: LayoutInflater) =
            LoginWebAuthBinding(inflater.inflate(R.layout.login_web_auth, null, false) as LinearLayout)
    }
}
