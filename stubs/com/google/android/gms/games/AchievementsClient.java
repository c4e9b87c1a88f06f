// Stand-in for Play Games services v2 (play-services-games-v2 is not served): achievements client.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Declares only three of the real client's methods.
 */
public interface AchievementsClient {
    Task<Intent> getAchievementsIntent();

    void increment(String id, int numSteps);

    void unlock(String id);
}
