/*
 * Resource lookups for the login UI: the SparseLayout attribute set with its indices, and the
 * per-platform icon choice. R is neither qualified nor imported here, so it resolves to this
 * package's R.
 */
package brinefen

/** The SparseLayout styleable. */
object Styleable {
    /**
     * This is the attribute array passed to obtainStyledAttributes. The other values are indices
     * into the TypedArray it returns.
     */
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
    /**
     * Example: getIcon(4, true) gives login_icon_guest_dark. Any unlisted value, such as 5, gives
     * null, which callers must handle.
     */
    fun getIcon(platform: Int, dark: Boolean): Int? = when (platform) {
        3 -> if (dark) R.drawable.login_icon_facebook_dark else R.drawable.login_icon_facebook
        4 -> if (dark) R.drawable.login_icon_guest_dark else R.drawable.login_icon_guest
        8 -> if (dark) R.drawable.login_icon_google_dark else R.drawable.login_icon_google
        14 -> if (dark) R.drawable.login_icon_play_games_dark else R.drawable.login_icon_play_games
        17 -> if (dark) R.drawable.login_icon_account_dark else R.drawable.login_icon_account
        else -> null
    }
}
