/*
 * Gives the resource id of the share chooser's title string.
 */
package app.core

import androidx.annotation.StringRes
import com.ixlevan.sigma.R

object ShareStrings {
    @StringRes
    val chooserTitle = R.string.share_chooser_title
}
