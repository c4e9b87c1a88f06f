package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixlevan.sigma.R
import com.ixtefen.sdk.android.login.ui.widget.ClearableEditText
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

/** View binding of layout/dialog_login. */
class DialogLoginBinding private constructor(val root: LinearLayout) {
    val accountInput: ClearableEditText = root.requireViewById(R.id.account_input)
    val passwordInput: ClearableEditText = root.requireViewById(R.id.password_input)
    val passwordToggle: View = root.requireViewById(R.id.password_toggle)
    val passwordToggleIcon: ImageView = root.requireViewById(R.id.password_toggle_icon)
    val submitButton: Button = root.requireViewById(R.id.submit_button)
    val register: TextView = root.requireViewById(R.id.register)
    val title: TextView = root.requireViewById(R.id.title)
    val cancelButton: TextView = root.requireViewById(R.id.cancel_button)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            DialogLoginBinding(inflater.inflate(R.layout.dialog_login, null, false) as LinearLayout)
    }
}
