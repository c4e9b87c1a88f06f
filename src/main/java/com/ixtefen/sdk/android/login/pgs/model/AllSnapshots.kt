/*
 * Holds snapshot metadata with a flag marking whether the list is stale.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.google.android.gms.games.snapshot.SnapshotMetadata

class AllSnapshots(
        val isStale: Boolean,
        val data: List<SnapshotMetadata>
        )
