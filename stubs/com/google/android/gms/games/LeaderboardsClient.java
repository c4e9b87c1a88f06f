// Stand-in for Play Games services v2 (play-services-games-v2 is not served): leaderboards client.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Declares only three of the real client's methods.
 */
public interface LeaderboardsClient {
    void submitScore(String leaderboardId, long score);

    Task<Intent> getAllLeaderboardsIntent();

    Task<Intent> getLeaderboardIntent(String leaderboardId);
}
