// Stand-in for Play Games services v2 (play-services-games-v2 is not served): the clients' entry point.
// Every client talks to the one in-memory service in PlayGamesStandIn.
package com.google.android.gms.games;

import android.app.Activity;

/**
 * Every getter ignores the activity and returns one shared client, where the real ones build a
 * client for the given activity.
 */
public final class PlayGames {
    private PlayGames() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return PlayGamesStandIn.ACHIEVEMENTS;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return PlayGamesStandIn.SIGN_IN;
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return PlayGamesStandIn.LEADERBOARDS;
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return PlayGamesStandIn.PLAYERS;
    }

    public static RecallClient getRecallClient(Activity activity) {
        return PlayGamesStandIn.RECALL;
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return PlayGamesStandIn.SNAPSHOTS;
    }
}
