/*
 * Holds the drawable ids for the clear button and for the show or hide password toggle.
 */
package brinefen

import com.ixlevan.sigma.R

/** The icons of the username/password dialog and its clearable fields. */
internal object StatsFetcher {
    val clearIcon = R.drawable.ic_clear
    val passwordVisibleIcon = R.drawable.login_password_visible
    val passwordHiddenIcon = R.drawable.login_password_hidden
}
