package brinefen

import com.ixlevan.sigma.R

/** The icons of the username/password dialog. */
internal object StatsFetcher {
    val passwordVisibleIcon = R.drawable.login_password_visible
    val passwordHiddenIcon = R.drawable.login_password_hidden
}
