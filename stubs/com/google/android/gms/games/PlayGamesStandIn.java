// Stand-in for the Play Games services app on the device (play-services-games-v2 is not served).
// One player, signed in unless the account state below says otherwise. Achievements, leaderboard
// scores and saved games live in memory, so writes, reads, conflicts and deletes behave as on the
// server: a commit made on an older version than the stored one is kept as a conflict that the
// next open reports until resolveConflict settles it. UIs are plain intents.
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayGamesStandIn {
    /** The device account's Play Games state; an interactive sign-in sets it again. */
    public static volatile boolean signedIn = true;
    static volatile boolean initialized;

    public static final String PLAYER_ID = "g" + Math.abs(UUID.randomUUID().getMostSignificantBits());
    static final String RECALL_SESSION_ID = UUID.randomUUID().toString();

    public static final Set<String> unlockedAchievements = new HashSet<>();
    public static final Map<String, Integer> achievementSteps = new HashMap<>();
    public static final Map<String, Long> bestScores = new HashMap<>();

    /** Server auth codes issued and not yet exchanged. */
    private static final Set<String> authCodes = new HashSet<>();
    private static final Map<String, Saved> saves = new LinkedHashMap<>();
    private static int lastId;

    private PlayGamesStandIn() {
    }

    /** Google's side of the code exchange a game server makes: the player, once per code; else null. */
    public static String playerIdForAuthCode(String code) {
        synchronized (authCodes) {
            return authCodes.remove(code) ? PLAYER_ID : null;
        }
    }

    private static <T> Task<T> failure(String message) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, message)));
    }

    private static String nextId(String prefix) {
        return prefix + (++lastId);
    }

    static final GamesSignInClient SIGN_IN = new GamesSignInClient() {
        @Override
        public Task<AuthenticationResult> isAuthenticated() {
            return Tasks.forResult(new AuthenticationResult(signedIn));
        }

        @Override
        public Task<AuthenticationResult> signIn() {
            // Always succeeds at once with no UI, where the real sign-in can be cancelled or fail.
            signedIn = true;
            return Tasks.forResult(new AuthenticationResult(true));
        }

        @Override
        public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
            // Both arguments are ignored and each call issues a new one-time code, where the real
            // call ties the code to serverClientId.
            if (!signedIn) return failure("sign in required");
            String code = "4/" + UUID.randomUUID();
            synchronized (authCodes) {
                authCodes.add(code);
            }
            return Tasks.forResult(code);
        }
    };

    static final PlayersClient PLAYERS = () -> signedIn ? Tasks.forResult(PLAYER_ID) : failure("sign in required");

    static final RecallClient RECALL = () -> signedIn ? Tasks.forResult(new RecallAccess(RECALL_SESSION_ID)) : failure("sign in required");

    static final AchievementsClient ACHIEVEMENTS = new AchievementsClient() {
        @Override
        public Task<Intent> getAchievementsIntent() {
            return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
        }

        @Override
        public void increment(String id, int numSteps) {
            synchronized (achievementSteps) {
                // Steps add up with no cap and never unlock the achievement, unlike the real
                // service, which unlocks it when its step total is reached.
                achievementSteps.merge(id, numSteps, Integer::sum);
            }
        }

        @Override
        public void unlock(String id) {
            synchronized (unlockedAchievements) {
                unlockedAchievements.add(id);
            }
        }
    };

    static final LeaderboardsClient LEADERBOARDS = new LeaderboardsClient() {
        @Override
        public void submitScore(String leaderboardId, long score) {
            synchronized (bestScores) {
                // Always keeps the highest score, whatever the leaderboard's sort order; the real
                // service keeps the best score by that order.
                bestScores.merge(leaderboardId, score, Math::max);
            }
        }

        @Override
        public Task<Intent> getAllLeaderboardsIntent() {
            return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
        }

        @Override
        public Task<Intent> getLeaderboardIntent(String leaderboardId) {
            return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
        }
    };

    /** One saved game: the stored version and, after a commit on an older version, the conflicting one. */
    private static final class Saved {
        final String uniqueName;
        String snapshotId = nextId("snapshot-");
        int version;
        byte[] bytes = new byte[0];
        String description = "";
        long modified = System.currentTimeMillis();
        Uri cover;
        String conflictId;
        Saved conflicting;

        Saved(String uniqueName) {
            this.uniqueName = uniqueName;
        }

        SnapshotMetadata metadata() {
            // Played time is always 0 here, where the real service tracks it.
            return new SnapshotMetadata(snapshotId, uniqueName, description, modified, 0, cover);
        }

        Snapshot open(int baseVersion) {
            return new Snapshot(metadata(), new SnapshotContents(bytes, baseVersion));
        }
    }

    static final SnapshotsClient SNAPSHOTS = new SnapshotsClient() {
        @Override
        public Task<DataOrConflict<Snapshot>> open(String uniqueName, boolean createIfNotFound) {
            synchronized (saves) {
                Saved saved = saves.get(uniqueName);
                if (saved == null) {
                    if (!createIfNotFound) return failure("no snapshot named " + uniqueName);
                    saved = new Saved(uniqueName);
                    saves.put(uniqueName, saved);
                }
                if (saved.conflicting != null) {
                    return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(saved.conflictId,
                            saved.open(saved.version), saved.conflicting.open(saved.version))));
                }
                return Tasks.forResult(new DataOrConflict<>(saved.open(saved.version), null));
            }
        }

        @Override
        public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
            synchronized (saves) {
                Saved saved = saves.get(snapshot.getMetadata().getUniqueName());
                if (saved == null) return failure("snapshot was deleted");
                Saved target = saved;
                if (snapshot.getSnapshotContents().baseVersion != saved.version) {
                    target = new Saved(saved.uniqueName);
                    target.description = saved.description;
                    saved.conflicting = target;
                    saved.conflictId = nextId("conflict-");
                } else {
                    saved.version++;
                }
                target.bytes = snapshot.getSnapshotContents().readFully();
                if (change.getDescription() != null) target.description = change.getDescription();
                if (change.getCoverImage() != null) target.cover = Uri.parse("content://com.google.android.gms.games/cover/" + target.snapshotId);
                target.modified = System.currentTimeMillis();
                return Tasks.forResult(target.metadata());
            }
        }

        @Override
        public Task<Void> discardAndClose(Snapshot snapshot) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<String> delete(SnapshotMetadata metadata) {
            synchronized (saves) {
                Saved saved = saves.remove(metadata.getUniqueName());
                return saved == null ? failure("no snapshot named " + metadata.getUniqueName()) : Tasks.forResult(saved.snapshotId);
            }
        }

        @Override
        public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
            synchronized (saves) {
                for (Saved saved : saves.values()) {
                    if (conflictId.equals(saved.conflictId)) {
                        saved.bytes = snapshot.getSnapshotContents().readFully();
                        saved.description = snapshot.getMetadata().getDescription();
                        saved.modified = System.currentTimeMillis();
                        saved.version++;
                        saved.conflicting = null;
                        saved.conflictId = null;
                        return Tasks.forResult(new DataOrConflict<>(saved.open(saved.version), null));
                    }
                }
                return failure("no conflict " + conflictId);
            }
        }

        @Override
        public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
            // forceReload is ignored and the result is never marked stale, where the real client
            // may answer from a cache unless forced.
            List<SnapshotMetadata> list = new ArrayList<>();
            synchronized (saves) {
                for (Saved saved : saves.values()) list.add(saved.metadata());
            }
            return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(list), false));
        }

        @Override
        public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
            // A plain intent carrying the arguments as extras, where the real one opens the
            // saved-game selection screen.
            return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                    .putExtra("title", title)
                    .putExtra("allowAddButton", allowAddButton)
                    .putExtra("allowDelete", allowDelete)
                    .putExtra("maxSnapshots", maxSnapshots));
        }

        @Override
        public Task<Integer> getMaxDataSize() {
            // Fixed sizes here, where the real client asks the service for its limits.
            return Tasks.forResult(3 * 1024 * 1024);
        }

        @Override
        public Task<Integer> getMaxCoverImageSize() {
            return Tasks.forResult(800 * 1024);
        }
    };
}
