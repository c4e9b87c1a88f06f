package brinefen

/** String resources of the username/password dialog. */
internal object PayloadData {
    val loginTitle = R.string.login_title
    val loginSubmit = R.string.login_submit
    val registerTitle = R.string.register_title
    val registerSubmit = R.string.register_submit
    val emptyAccount = R.string.empty_account
    val emptyPassword = R.string.empty_password
    val loginFailed = R.string.login_failed
    val registerFailed = R.string.register_failed
    val registerSuccess = R.string.register_success
}

/** Icons of the input fields. */
object StatsFetcher {
    val clearIcon = R.drawable.ic_clear
    val passwordVisibleIcon = R.drawable.ic_password_visible
    val passwordHiddenIcon = R.drawable.ic_password_hidden
}

/** The SparseLayout styleable. */
object Styleable {
    val SparseLayout: IntArray = R.styleable.SparseLayout
    val SparseLayout_itemsPerRow = R.styleable.SparseLayout_itemsPerRow
    val SparseLayout_spacing = R.styleable.SparseLayout_spacing
    val SparseLayout_portraitItemWidth = R.styleable.SparseLayout_portraitItemWidth
    val SparseLayout_portraitItemHeight = R.styleable.SparseLayout_portraitItemHeight
    val SparseLayout_landscapeItemWidth = R.styleable.SparseLayout_landscapeItemWidth
    val SparseLayout_landscapeItemHeight = R.styleable.SparseLayout_landscapeItemHeight
}

/** The dialog's icon of a login platform, in its light or dark form; null for a platform it has none for. */
internal object PlatformIconMapper {
    fun getIcon(platform: Int, dark: Boolean): Int? = when (platform) {
        3 -> if (dark) R.drawable.login_icon_facebook_dark else R.drawable.login_icon_facebook
        4 -> if (dark) R.drawable.login_icon_guest_dark else R.drawable.login_icon_guest
        8 -> if (dark) R.drawable.login_icon_google_dark else R.drawable.login_icon_google
        14 -> if (dark) R.drawable.login_icon_play_games_dark else R.drawable.login_icon_play_games
        17 -> if (dark) R.drawable.login_icon_account_dark else R.drawable.login_icon_account
        else -> null
    }
}
