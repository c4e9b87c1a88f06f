package com.ixtefen.sdk.android.login.pgs.model

import x3.e_2

/**
 * Snapshot entries together with a flag saying whether they are stale.
 */
class AllSnapshots(
        val isStale: Boolean,
        val data: List<e_2>
        )
