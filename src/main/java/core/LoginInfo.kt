/*
 * Immutable account values behind getters. isLoginPlatformAppInstalled is true only for platform
 * codes 3 and 14 whose app is installed.
 */
package core

/** The logged-in account as [TokenRegistry] hands it out. */
class LoginInfo(
    private val openId: String,
    private val token: String,
    private val loginPlatform: Int,
    private val portalId: Int,
) {
    fun openId(): String = openId
    fun token(): String = token
    fun loginPlatform(): Int = loginPlatform
    fun portalId(): Int = portalId
    fun isLoginPlatformAppInstalled(): Boolean = AppContextHolder.isPlatformAppInstalled(loginPlatform)
}
