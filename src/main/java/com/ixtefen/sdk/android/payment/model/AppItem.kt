/*
 * Holds an item's numeric id with its display name, description and icon.
 */
package com.ixtefen.sdk.android.payment.model

class AppItem(
    val id: Long,
    val info: Info
) {
    class Info(
        val name: String,
        val desc: String,
        val icon: String
    )

}
