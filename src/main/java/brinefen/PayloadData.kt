/*
 * Names the string resources of the username/password dialog, so that its code refers to them
 * through this object. It covers the login and register titles, the submit labels, the empty-field
 * errors and the outcomes.
 */
package brinefen

import com.ixlevan.sigma.R

/** The texts of the username/password dialog. */
internal object PayloadData {
    val loginTitle = R.string.login_title
    val loginSubmit = R.string.login_submit
    val registerTitle = R.string.login_register_title
    val registerSubmit = R.string.login_register_submit
    val emptyAccount = R.string.login_empty_account
    val emptyPassword = R.string.login_empty_password
    val loginFailed = R.string.login_failed
    val registerFailed = R.string.login_register_failed
    val registerSuccess = R.string.login_register_success
}
