// Stand-in for Play Games services v2 (play-services-games-v2 is not served): recall client.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface RecallClient {
    Task<RecallAccess> requestRecallAccess();
}
