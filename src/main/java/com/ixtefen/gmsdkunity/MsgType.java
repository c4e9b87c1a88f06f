/*
 * Fixed set of outgoing message names with no fields or behavior, so each constant carries only
 * its name and ordinal.
 */
package com.ixtefen.gmsdkunity;

/**
 * The messages the SDK sends to the game; the game receives each under its name().
 */
public enum MsgType {
    /**
     * Because the receiving side works by name, renaming a constant changes the message the game
     * gets, while reordering constants alters only their ordinals.
     */
    GetServerRecommendationResult,
    OnBindGuestSuccess, OnCheckPlayGamesSignInState, OnDeleteSnapshot,
    OnEventPaymentOptionsLoaded, OnEventPaymentProcessed,
    OnFindBackGuestResult, OnGetAllSnapshots, OnGetAppItems, OnGetAvailableLoginPlatforms, OnGetCurrentPlayerId,
    OnGetGuestBindingTokenResult, OnGetMaxCoverImageSize, OnGetMaxDataSize, OnGetPaymentCountryCode,
    OnGetPlatformBindingInfoResult, OnGetPlatformBindingTokenResult, OnGetRebateOptions,
    OnIncrementAchievement, OnLoadEventConfigsResult, OnLoadGame, OnLoadGameConflict,
    OnLogin, OnLogout, OnOpenAllLeaderboard, OnOpenLeaderboard,
    OnPaymentOptionsLoaded, OnPaymentProcessed, OnRecallPlayGamesLogin, OnRedeemAll, OnRedeemResultObtained, OnRestoreLogin,
    OnSaveGame, OnSaveGameConflict, OnSavePlayGamesToken, OnScanInAppPurchaseInventoryResult,
    OnSelectImageResult, OnSelectVideoResult, OnShareCallback, OnShowAchievements, OnShowExitDialog,
    OnSignInPGS, OnSnapshotSelector, OnUnlockAchievement
}
