// Stand-in for Play Games services v2 (play-services-games-v2 is not served): SDK start-up.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /**
     * Only sets a flag, with nothing else set up.
     */
    public static void initialize(Context context) {
        PlayGamesStandIn.initialized = true;
    }
}
