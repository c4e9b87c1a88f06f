// Stand-in for Play Games services v2 (play-services-games-v2 is not served): a recall session.
package com.google.android.gms.games;

public final class RecallAccess {
    private final String sessionId;

    RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
