/*
 * Bridges Unity game code to Play Games sign-in, leaderboards, achievements and cloud saves, and
 * reports each outcome back through SdkUnity.sendToGame under a MsgType. Each public entry point
 * first checks that a game activity exists, then moves to the UI thread and calls one of four
 * helper objects. Those helpers are created lazily and replaced whenever the game activity
 * changes. Asynchronous ShareResult callbacks are copied into BaseResult or CommonResult: success
 * data goes to message or data, and failures go through setMSDKError. Save and load conflicts park
 * their resolve callback by conflict id until resolveConflict or cancelConflict, and
 * deleteSnapshot depends on metadata cached by an earlier getAllSnapshots.
 */
package com.ixtefen.gmsdkunity.features;

import app.login.recall.AchievementsHandler;
import app.login.recall.LeaderboardsHandler;
import app.login.recall.RecallLoginHelper;
import app.login.recall.SnapshotManager;

import android.app.Activity;
import android.util.Base64;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.gmsdkunity.model.CommonResult;
import com.ixtefen.sdk.android.login.pgs.model.AllSnapshots;
import com.ixtefen.sdk.android.login.pgs.model.CloudSaveCoverImage;
import com.ixtefen.sdk.android.login.pgs.model.RecallToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import result.ShareResult;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

public class PlayGamesFeature {
    /**
     * Payload of OnSaveGameConflict and OnLoadGameConflict; the remote fields come from the
     * conflict snapshot and the local fields from the snapshot contents, while localData and
     * remoteData are always left null because populateConflictSnapshot copies metadata only.
     */
    public static class ConflictResult extends BaseResult {
        public String conflictId;
        public String localData;
        public String localSnapshotId;
        public String localSnapshotName;
        public String localDescription;
        public long localLastModifiedTimestamp;
        public long localPlayedTime;
        public String remoteData;
        public String remoteSnapshotId;
        public String remoteSnapshotName;
        public String remoteDescription;
        public long remoteLastModifiedTimestamp;
        public long remotePlayedTime;
    }

    /**
     * Wraps the callback that finishes one conflict; an entry lives in pendingConflictResolutions
     * from onConflict until resolveConflict or cancelConflict removes it by the same conflict id.
     */
    private static class PendingConflictResolution {
        public final SnapshotManager.SnapshotCallback resolveCallback;

        private PendingConflictResolution(SnapshotManager.SnapshotCallback resolveCallback) {
            this.resolveCallback = resolveCallback;
        }
    }

    /**
     * Plain-field copy of a snapshot list for the game; a null input or a null inner list yields
     * an empty snapshots list with isStale false rather than a null field.
     */
    public static class CompatibleAllSnapshots {
        public List<CompatibleSnapshotMetadata> snapshots = new ArrayList<>();
        public boolean isStale;

        public CompatibleAllSnapshots(AllSnapshots allSnapshots) {
            if (allSnapshots == null || allSnapshots.getData() == null) {
                isStale = false;
                return;
            }
            isStale = allSnapshots.isStale();
            // Each metadata entry is copied in list order, so the game sees snapshots in the order
            // the list holds them.
            for (SnapshotMetadata snapshotMetadata : allSnapshots.getData()) {
                snapshots.add(new CompatibleSnapshotMetadata(snapshotMetadata));
            }
        }
    }

    public static class AllSnapshotsResult extends BaseResult {
        public CompatibleAllSnapshots data;
    }

    /**
     * action is createNew, loadSnapshot (with the unique name in data) or result (carrying an
     * error from a failed selection).
     */
    public static class SnapshotSelectorResult extends CommonResult<String> {
        public String action;
    }

    /**
     * Plain-field copy of one SnapshotMetadata; a null input leaves every field at its default,
     * null for text and 0 for the two numbers.
     */
    public static class CompatibleSnapshotMetadata {
        public String uniqueName;
        public String description;
        public String coverImageUri;
        public long lastModifiedTimestamp;
        public long playedTime;

        public CompatibleSnapshotMetadata(SnapshotMetadata snapshotMetadata) {
            if (snapshotMetadata == null) return;
            uniqueName = snapshotMetadata.getUniqueName();
            description = snapshotMetadata.getDescription();
            lastModifiedTimestamp = snapshotMetadata.getLastModifiedTimestamp();
            playedTime = snapshotMetadata.getPlayedTime();
            // The cover image URI is turned into text only when present, so a snapshot without a
            // cover gives a null coverImageUri.
            coverImageUri = snapshotMetadata.getCoverImageUri() == null ? null : snapshotMetadata.getCoverImageUri().toString();
        }
    }

    /**
     * Helpers are cached for the activity in managersActivity; dropStaleManagers clears all four
     * together when the game activity changes.
     */
    private static RecallLoginHelper recallManager;
    private static LeaderboardsHandler leaderboardManager;
    private static AchievementsHandler achievementManager;
    private static SnapshotManager cloudSaveManager;
    /**
     * Activity the cached helpers were built for, compared by reference against the current game
     * activity.
     */
    private static Activity managersActivity;
    /**
     * Keyed by unique name; getAllSnapshots replaces its contents after each successful list load,
     * and deleteSnapshot reads and removes entries.
     */
    private static final Map<String, SnapshotMetadata> snapshotMetadataCache = new HashMap<>();
    /**
     * Conflict id to its waiting resolve callback; a second conflict reported with an id already
     * present replaces the earlier entry.
     */
    private static final ConcurrentMap<String, PendingConflictResolution> pendingConflictResolutions = new ConcurrentHashMap<>();

    /**
     * Fetches platform info and sends OnSignInPGS; unlike the leaderboard, achievement and save
     * calls, a missing game activity is still answered, with resultCode -2.
     */
    public static void signinPGS() {
        if (SdkUnity.getGameActivity() == null) {
            CommonResult pgsResult = new CommonResult<>();
            pgsResult.resultCode = -2;
            pgsResult.message = "GameActivity is null";
            SdkUnity.sendToGame(MsgType.OnSignInPGS, pgsResult);
            return;
        }

        // The helper is looked up inside the UI-thread task, so dropStaleManagers and lazy
        // creation run on the UI thread.
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            RecallLoginHelper recallManager = getRecallManager();
            if (recallManager == null) {
                CommonResult pgsResult = new CommonResult<>();
                pgsResult.resultCode = -2;
                pgsResult.message = "PlayGamesRecallManager is null";
                SdkUnity.sendToGame(MsgType.OnSignInPGS, pgsResult);
                return;
            }
            recallManager.fetchPlatformInfo(shareResult -> {
                CommonResult pgsResult = new CommonResult<>();
                if (shareResult.isSuccess()) {
                    // Success data is passed through untyped, whatever object the helper returns.
                    pgsResult.data = shareResult.getData();
                } else {
                    pgsResult.setMSDKError(shareResult.getError());
                }
                SdkUnity.sendToGame(MsgType.OnSignInPGS, pgsResult);
            });
        });
    }

    /**
     * Same shape as signinPGS, but fetches the user and answers with OnGetCurrentPlayerId,
     * including -2 when no game activity exists.
     */
    public static void getCurrentPlayerId() {
        if (SdkUnity.getGameActivity() == null) {
            CommonResult pgsResult = new CommonResult<>();
            pgsResult.resultCode = -2;
            pgsResult.message = "GameActivity is null";
            SdkUnity.sendToGame(MsgType.OnGetCurrentPlayerId, pgsResult);
            return;
        }

        SdkUnity.getGameActivity().runOnUiThread(() -> {
            RecallLoginHelper recallManager = getRecallManager();
            if (recallManager == null) {
                CommonResult pgsResult = new CommonResult<>();
                pgsResult.resultCode = -2;
                pgsResult.message = "PlayGamesRecallManager is null";
                SdkUnity.sendToGame(MsgType.OnGetCurrentPlayerId, pgsResult);
                return;
            }
            recallManager.fetchUser(shareResult -> {
                CommonResult pgsResult = new CommonResult<>();
                if (shareResult.isSuccess()) {
                    pgsResult.data = shareResult.getData();
                } else {
                    pgsResult.setMSDKError(shareResult.getError());
                }
                SdkUnity.sendToGame(MsgType.OnGetCurrentPlayerId, pgsResult);
            });
        });
    }

    /**
     * Shows one leaderboard by id and answers with OnOpenLeaderboard; with no game activity the
     * call returns and nothing is sent.
     */
    public static void openLeaderboard(String leaderboardId) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getLeaderboardManager().showLeaderboard(leaderboardId, shareResult -> {
            BaseResult baseResult = new BaseResult();
            if (shareResult.isSuccess()) {
                // Only text success data becomes the message; Unit leaves it null.
                baseResult.message = textOf(shareResult.getData());
            } else {
                baseResult.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnOpenLeaderboard, baseResult);
        }));
    }

    /**
     * No callback is passed, so the game gets no message about the submitted score, on success or
     * failure.
     */
    public static void submitScore(String leaderboardId, long score) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getLeaderboardManager().submitScore(leaderboardId, score));
    }

    /**
     * Shows the full leaderboard list and answers with OnOpenAllLeaderboard, with message set only
     * for text success data.
     */
    public static void openAllLeaderboard() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getLeaderboardManager().showAllLeaderboards(shareResult -> {
            BaseResult baseResult = new BaseResult();
            if (shareResult.isSuccess()) {
                baseResult.message = textOf(shareResult.getData());
            } else {
                baseResult.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnOpenAllLeaderboard, baseResult);
        }));
    }

    /**
     * Unlocks one achievement and answers with OnUnlockAchievement; a missing activity sends
     * nothing.
     */
    public static void unlockAchievement(String achievementId) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getAchievementManager().unlockAchievement(achievementId, shareResult -> {
            BaseResult baseResult = new BaseResult();
            if (shareResult.isSuccess()) {
                baseResult.message = textOf(shareResult.getData());
            } else {
                baseResult.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnUnlockAchievement, baseResult);
        }));
    }

    /**
     * Adds incrementNumber steps to one achievement and answers with OnIncrementAchievement.
     */
    public static void incrementAchievement(String achievementId, int incrementNumber) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getAchievementManager().incrementAchievement(achievementId, incrementNumber, shareResult -> {
            BaseResult baseResult = new BaseResult();
            if (shareResult.isSuccess()) {
                baseResult.message = textOf(shareResult.getData());
            } else {
                baseResult.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnIncrementAchievement, baseResult);
        }));
    }

    /**
     * Shows the achievements screen and answers with OnShowAchievements.
     */
    public static void openAchievement() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getAchievementManager().showAchievements(shareResult -> {
            BaseResult baseResult = new BaseResult();
            if (shareResult.isSuccess()) {
                baseResult.message = textOf(shareResult.getData());
            } else {
                baseResult.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnShowAchievements, baseResult);
        }));
    }

    /**
     * Saves saveData under snapshotName with a description and an optional cover; a conflict is
     * sent as OnSaveGameConflict and waits for the game's reply, and the final outcome arrives as
     * OnSaveGame.
     */
    public static void saveGame(String snapshotName, byte[] saveData, String description, byte[] coverImage) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            CloudSaveCoverImage cloudSaveCoverImage = null;
            // A null or zero-length cover array means no cover image object is built and null is
            // passed to saveSnapshot.
            if (coverImage != null && coverImage.length > 0) {
                cloudSaveCoverImage = new CloudSaveCoverImage.Builder().setImageByteArray(coverImage).build();
            }

            getCloudSaveManager().saveSnapshot(snapshotName, saveData, description, cloudSaveCoverImage, new SnapshotManager.ConflictCallback() {
                @Override
                public void onConflict(String conflictId, Snapshot conflictSnapshot, Snapshot snapshotContents, SnapshotManager.SnapshotCallback resolveCallback) {
                    // Stored before the message is sent, so a reply from the game carrying this
                    // conflictId can find the callback.
                    pendingConflictResolutions.put(conflictId, new PendingConflictResolution(resolveCallback));
                    SdkUnity.sendToGame(MsgType.OnSaveGameConflict, buildConflictResult(conflictId, conflictSnapshot, snapshotContents));
                }

                @Override
                public void onResult(ShareResult shareResult) {
                    BaseResult baseResult = new BaseResult();
                    if (shareResult.isSuccess()) {
                        baseResult.message = textOf(shareResult.getData());
                    } else {
                        baseResult.setMSDKError(shareResult.getError());
                    }
                    SdkUnity.sendToGame(MsgType.OnSaveGame, baseResult);
                }
            });
        });
    }

    /**
     * Two steps: fetch recall tokens, then log in with the first one; a failed fetch or an empty
     * token list ends early with OnRecallPlayGamesLogin.
     */
    public static void recallPlayGamesLogin() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            RecallLoginHelper recallManager = getRecallManager();
            recallManager.fetchTokenInfo(shareResult -> {
                if (!shareResult.isSuccess()) {
                    BaseResult baseResult = new BaseResult();
                    baseResult.setMSDKError(shareResult.getError());
                    SdkUnity.sendToGame(MsgType.OnRecallPlayGamesLogin, baseResult);
                    return;
                }

                // Raw List cast of the success data; a null list is treated like an empty one and
                // reported with resultCode -2.
                List tokenList = (List) shareResult.getData();
                if (tokenList == null || tokenList.isEmpty()) {
                    BaseResult baseResult = new BaseResult();
                    baseResult.resultCode = -2;
                    baseResult.message = "empty recallToken token";
                    SdkUnity.sendToGame(MsgType.OnRecallPlayGamesLogin, baseResult);
                    return;
                }
                // Only element 0 is used; any further tokens in the list are ignored.
                RecallToken token = (RecallToken) tokenList.get(0);
                // The login callback sends the final OnRecallPlayGamesLogin, so exactly one
                // message goes out on each path through this method.
                recallManager.loginWithRecallToken(token, result -> {
                    BaseResult baseResult = new BaseResult();
                    if (result.isSuccess()) {
                        baseResult.message = textOf(result.getData());
                    } else {
                        baseResult.setMSDKError(result.getError());
                    }
                    SdkUnity.sendToGame(MsgType.OnRecallPlayGamesLogin, baseResult);
                });
            });
        });
    }

    /**
     * Reports the account-info fetch as OnSavePlayGamesToken.
     */
    public static void savePlayGamesToken() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            RecallLoginHelper recallManager = getRecallManager();
            // The result message is set only when the success data is text.
            recallManager.fetchAccountInfo(result -> {
                BaseResult baseResult = new BaseResult();
                if (result.isSuccess()) {
                    baseResult.message = textOf(result.getData());
                } else {
                    baseResult.setMSDKError(result.getError());
                }
                SdkUnity.sendToGame(MsgType.OnSavePlayGamesToken, baseResult);
            });
        });
    }

    /**
     * Reports the session fetch as OnCheckPlayGamesSignInState.
     */
    public static void checkPlayGamesSignInState() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            RecallLoginHelper recallManager = getRecallManager();
            // As in savePlayGamesToken, non-text success data leaves the message null.
            recallManager.fetchSession(result -> {
                BaseResult baseResult = new BaseResult();
                if (result.isSuccess()) {
                    baseResult.message = textOf(result.getData());
                } else {
                    baseResult.setMSDKError(result.getError());
                }
                SdkUnity.sendToGame(MsgType.OnCheckPlayGamesSignInState, baseResult);
            });
        });
    }

    /**
     * Finishes a pending conflict, passing the game's strategy string to the stored callback.
     */
    public static void resolveConflict(String conflictId, String strategy) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            // The entry is removed before use, so a repeated call with the same id, or an id never
            // stored, does nothing and sends no message.
            PendingConflictResolution pending = pendingConflictResolutions.remove(conflictId);
            if (pending != null && pending.resolveCallback != null) {
                // The strategy text reaches the manager through the callback's onError method.
                pending.resolveCallback.onError(strategy);
            }
        });
    }

    /**
     * Abandons a pending conflict; like resolveConflict it removes the entry first, so only the
     * first call for an id has any effect.
     */
    public static void cancelConflict(String conflictId) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            PendingConflictResolution pending = pendingConflictResolutions.remove(conflictId);
            if (pending != null && pending.resolveCallback != null) {
                pending.resolveCallback.onCancel();
            }
        });
    }

    /**
     * No callback is passed here; the handler registered by setSnapshotSelectorCallback is what
     * sends OnSnapshotSelector messages.
     */
    public static void displaySnapshotSelectorSystemUI(String title, boolean allowCreateNew, boolean allowDelete, int maxSnapshots) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getCloudSaveManager().showSelectSnapshot(title, allowCreateNew, allowDelete, maxSnapshots));
    }

    /**
     * Registers handlers that turn selector events into OnSnapshotSelector messages tagged
     * createNew, loadSnapshot or result.
     */
    public static void setSnapshotSelectorCallback() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getCloudSaveManager().chooseSnapshot(new SnapshotManager.SelectionCallback() {
            @Override
            public void onCreateNew() {
                SnapshotSelectorResult result = new SnapshotSelectorResult();
                result.action = "createNew";
                SdkUnity.sendToGame(MsgType.OnSnapshotSelector, result);
            }

            @Override
            public void onLoadSnapshot(String uniqueName) {
                SnapshotSelectorResult result = new SnapshotSelectorResult();
                result.action = "loadSnapshot";
                result.data = uniqueName;
                SdkUnity.sendToGame(MsgType.OnSnapshotSelector, result);
            }

            @Override
            public void onResult(ShareResult shareResult) {
                // A successful result sends nothing; only failures reach the game, tagged with
                // action result.
                if (shareResult.isSuccess()) {
                    return;
                }

                SnapshotSelectorResult result = new SnapshotSelectorResult();
                result.action = "result";
                result.setMSDKError(shareResult.getError());
                SdkUnity.sendToGame(MsgType.OnSnapshotSelector, result);
            }
        }));
    }

    /**
     * Lists snapshots, sends OnGetAllSnapshots, and refreshes the metadata cache that
     * deleteSnapshot needs.
     */
    public static void getAllSnapshots() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getCloudSaveManager().loadSnapshotList(shareResult -> {
            AllSnapshotsResult result = new AllSnapshotsResult();
            if (shareResult.isSuccess()) {
                AllSnapshots allSnapshots = (AllSnapshots) shareResult.getData();
                result.data = new CompatibleAllSnapshots(allSnapshots);

                // Cleared before refilling, so names missing from the latest list can no longer be
                // deleted; a failed load skips this branch and leaves the old cache as it was.
                snapshotMetadataCache.clear();
                if (allSnapshots != null && allSnapshots.getData() != null) {
                    for (SnapshotMetadata snapshotMetadata : allSnapshots.getData()) {
                        // Two entries with the same unique name keep the last metadata seen for
                        // that name.
                        snapshotMetadataCache.put(snapshotMetadata.getUniqueName(), snapshotMetadata);
                    }
                }
            } else {
                result.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnGetAllSnapshots, result);
        }));
    }

    /**
     * Opens one snapshot by unique name; a conflict goes out as OnLoadGameConflict and the final
     * bytes or error as OnLoadGame.
     */
    public static void loadGame(String uniqueName) {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getCloudSaveManager().openSnapshot(uniqueName, new SnapshotManager.ConflictCallback() {
            @Override
            public void onConflict(String conflictId, Snapshot conflictSnapshot, Snapshot snapshotContents, SnapshotManager.SnapshotCallback resolveCallback) {
                pendingConflictResolutions.put(conflictId, new PendingConflictResolution(resolveCallback));
                SdkUnity.sendToGame(MsgType.OnLoadGameConflict, buildConflictResult(conflictId, conflictSnapshot, snapshotContents));
            }

            @Override
            public void onResult(ShareResult shareResult) {
                CommonResult<String> result = new CommonResult<>();
                if (shareResult.isSuccess()) {
                    // Bytes are Base64-encoded without line breaks so they travel as one string,
                    // for example bytes 1, 2, 3 become AQID.
                    result.data = Base64.encodeToString((byte[]) shareResult.getData(), Base64.NO_WRAP);
                } else {
                    result.setMSDKError(shareResult.getError());
                }
                SdkUnity.sendToGame(MsgType.OnLoadGame, result);
            }
        }));
    }

    /**
     * The helper needs the metadata object, not just the name, so the name must already be cached
     * by an earlier successful getAllSnapshots.
     */
    public static void deleteSnapshot(String uniqueName) {
        if (SdkUnity.getGameActivity() == null) return;

        // The lookup runs on the calling thread before the UI-thread hop; an unknown name is
        // reported at once with resultCode -2 and no delete is attempted.
        SnapshotMetadata snapshotMetadata = snapshotMetadataCache.get(uniqueName);
        if (snapshotMetadata == null) {
            BaseResult result = new BaseResult();
            result.resultCode = -2;
            result.message = "SnapshotMetadata not found for uniqueName: " + uniqueName + ", please call getAllSnapshots first.";
            SdkUnity.sendToGame(MsgType.OnDeleteSnapshot, result);
            return;
        }
        SdkUnity.getGameActivity().runOnUiThread(() -> getCloudSaveManager().deleteSnapshot(snapshotMetadata, shareResult -> {
            BaseResult result = new BaseResult();
            if (shareResult.isSuccess()) {
                result.message = textOf(shareResult.getData());
                // Only a successful delete drops the cache entry, so after a failure the same name
                // can be tried again without reloading the list.
                snapshotMetadataCache.remove(uniqueName);
            } else {
                result.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnDeleteSnapshot, result);
        }));
    }

    /**
     * Sends the cloud-save data size limit as untyped data under OnGetMaxDataSize.
     */
    public static void getMaxDataSize() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getCloudSaveManager().getMaxDataSize(shareResult -> {
            CommonResult result = new CommonResult<>();
            if (shareResult.isSuccess()) {
                result.data = shareResult.getData();
            } else {
                result.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnGetMaxDataSize, result);
        }));
    }

    /**
     * Sends the cover image size limit as untyped data under OnGetMaxCoverImageSize.
     */
    public static void getMaxCoverImageSize() {
        if (SdkUnity.getGameActivity() == null) return;
        SdkUnity.getGameActivity().runOnUiThread(() -> getCloudSaveManager().getMaxCoverImageSize(shareResult -> {
            CommonResult result = new CommonResult<>();
            if (shareResult.isSuccess()) {
                result.data = shareResult.getData();
            } else {
                result.setMSDKError(shareResult.getError());
            }
            SdkUnity.sendToGame(MsgType.OnGetMaxCoverImageSize, result);
        }));
    }

    /** Success payloads that are not text (Unit) give a null message. */
    private static String textOf(Object data) {
        // A null payload also gives null, since instanceof is false for null.
        return data instanceof String ? (String) data : null;
    }

    /**
     * The conflict snapshot fills the remote fields and snapshotContents the local ones; a null
     * snapshot leaves its side at defaults while the other side is still filled.
     */
    private static ConflictResult buildConflictResult(String conflictId, Snapshot conflictSnapshot, Snapshot snapshotContents) {
        ConflictResult result = new ConflictResult();
        result.conflictId = conflictId;
        populateConflictSnapshot(result, conflictSnapshot, true);
        populateConflictSnapshot(result, snapshotContents, false);
        return result;
    }

    /**
     * The managers run in their activity's scope, so a new game activity gets new managers. Not
     * synchronized. Every caller shown runs on the UI thread.
     */
    private static void dropStaleManagers() {
        // Compared by reference, so a newly created activity always counts as different, even if
        // it has the same class as the previous one.
        if (managersActivity != SdkUnity.getGameActivity()) {
            managersActivity = SdkUnity.getGameActivity();
            recallManager = null;
            leaderboardManager = null;
            achievementManager = null;
            cloudSaveManager = null;
        }
    }

    /**
     * Each getter clears stale helpers first, then builds its own helper for the current game
     * activity on first use and reuses it until the activity changes.
     */
    private static RecallLoginHelper getRecallManager() {
        dropStaleManagers();
        if (recallManager == null) {
            recallManager = new RecallLoginHelper(SdkUnity.getGameActivity());
        }
        return recallManager;
    }

    /**
     * Same lazy pattern for the leaderboard helper.
     */
    private static LeaderboardsHandler getLeaderboardManager() {
        dropStaleManagers();
        if (leaderboardManager == null) {
            leaderboardManager = new LeaderboardsHandler(SdkUnity.getGameActivity());
        }
        return leaderboardManager;
    }

    /**
     * Same lazy pattern for the achievement helper.
     */
    private static AchievementsHandler getAchievementManager() {
        dropStaleManagers();
        if (achievementManager == null) {
            achievementManager = new AchievementsHandler(SdkUnity.getGameActivity());
        }
        return achievementManager;
    }

    /**
     * Same lazy pattern for the cloud-save helper used by all snapshot calls.
     */
    private static SnapshotManager getCloudSaveManager() {
        dropStaleManagers();
        if (cloudSaveManager == null) {
            cloudSaveManager = new SnapshotManager(SdkUnity.getGameActivity());
        }
        return cloudSaveManager;
    }

    private static void populateConflictSnapshot(ConflictResult result, Snapshot snapshotData, boolean isRemote) {
        // A missing result, snapshot or metadata returns without touching any field.
        if (result == null || snapshotData == null || snapshotData.getMetadata() == null) {
            return;
        }

        SnapshotMetadata metadata = snapshotData.getMetadata();
        if (isRemote) {
            result.remoteSnapshotId = metadata.getSnapshotId();
            result.remoteSnapshotName = metadata.getUniqueName();
            result.remoteDescription = metadata.getDescription();
            // Only metadata is copied; the data field is set to null rather than read from the
            // snapshot contents.
            result.remoteData = null;
            result.remoteLastModifiedTimestamp = metadata.getLastModifiedTimestamp();
            result.remotePlayedTime = metadata.getPlayedTime();
            return;
        }
        result.localSnapshotId = metadata.getSnapshotId();
        result.localSnapshotName = metadata.getUniqueName();
        result.localDescription = metadata.getDescription();
        result.localData = null;
        result.localLastModifiedTimestamp = metadata.getLastModifiedTimestamp();
        result.localPlayedTime = metadata.getPlayedTime();
    }

}
