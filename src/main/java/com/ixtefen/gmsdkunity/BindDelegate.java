/*
 * Exposes account-binding operations to the game through static entry points. Each call starts
 * asynchronous work on the LoginManager that LoginDelegate creates and shares. Its callback packs
 * the outcome into a BaseResult or subclass and sends it with SdkUnity.sendToGame under a fixed
 * message type. Failures travel on the same message type with the error set through setMSDKError,
 * so the game gets one reply per request whether it succeeds or fails.
 */
package com.ixtefen.gmsdkunity;

import androidx.annotation.NonNull;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.bind.model.AccountInfo;
import com.ixtefen.sdk.android.bind.model.BoundedAccount;
import com.ixtefen.sdk.android.login.LoginManager;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;

import bind.BindingInfoCallback;

import errors.ErrorReason;

import java.util.ArrayList;
import java.util.List;

import result.ResultCallback;
import result.ShareResult;

public class BindDelegate {

    /**
     * Plain public-field copy of a BoundedAccount, built by convertBoundedAccountList for the
     * binding-info message.
     */
    public static class CompatibleBoundedAccount {
        public int platform;
        public long createTime;
        public String uid;
        public AccountInfo accountInfo;
    }

    /**
     * Token fields are filled only on success through initFromAuthToken; on failure they keep
     * their defaults (0 or null) and only the error in BaseResult is set.
     */
    public static class OnGetBindingTokenResult extends BaseResult {
        public int loginPlatform;
        public int primaryPlatform;
        public String accessToken;
        public String openId;
        public int originalPlatform;

        /**
         * The token must be non-null, because each getter is called on it directly; the success
         * branches below pass in the cast result.getData().
         */
        public void initFromAuthToken(LoginToken authToken) {
            this.loginPlatform = authToken.getLoginPlatform();
            this.accessToken = authToken.getAccessToken();
            this.openId = authToken.getOpenId();
            this.originalPlatform = authToken.getOriginalPlatform();
            this.primaryPlatform = authToken.getPrimaryPlatform();
        }
    }

    public static class OnGetPlatformBindingInfoResult extends BaseResult {

        public List<CompatibleBoundedAccount> boundedAccounts;
        public List<Integer> availablePlatforms;
    }

    /**
     * Binding and login go through the same lazily created manager, so they share one session.
     */
    private static LoginManager getAccountManager() {
        return LoginDelegate.getAccountManager();
    }

    public static void getPlatformBindingInfo() {
        // The callback answers with OnGetPlatformBindingInfoResult on both paths, but the payload
        // type differs.
        getAccountManager().addListener(new BindingInfoCallback() {
            @Override
            public void onSuccess(@NonNull List<BoundedAccount> boundedAccount, @NonNull List<Integer> availableList) {
                OnGetPlatformBindingInfoResult result = new OnGetPlatformBindingInfoResult();
                result.boundedAccounts = convertBoundedAccountList(boundedAccount);
                result.availablePlatforms = availableList;
                SdkUnity.sendToGame(MsgType.OnGetPlatformBindingInfoResult, result);
            }

            @Override
            public void onFailure(@NonNull ErrorReason error) {
                // On failure a bare BaseResult is sent, so the game must accept this message type
                // with or without the account lists.
                BaseResult result = new BaseResult();
                result.setMSDKError(error);
                SdkUnity.sendToGame(MsgType.OnGetPlatformBindingInfoResult, result);
            }
        });
    }

    /**
     * A null input gives an empty list, never null, and the input order is kept one-to-one; for
     * example, two bound accounts give a two-element list.
     */
    public static List<CompatibleBoundedAccount> convertBoundedAccountList(List<BoundedAccount> list) {
        List<CompatibleBoundedAccount> result = new ArrayList<>();
        if (list != null) {
            for (BoundedAccount i : list) {
                CompatibleBoundedAccount ca = new CompatibleBoundedAccount();
                ca.platform = i.getPlatformType();
                ca.createTime = i.getCreateTime();
                ca.uid = i.getUid();
                ca.accountInfo = i.getAccountInfo();
                result.add(ca);
            }
        }
        return result;
    }

    public static void onBindGuestSuccess() {
        // CREATED, OPENING and CLOSED are skipped, the same filter as
        // LoginDelegate.onSessionStatusChanged, so only other statuses lead to an
        // OnBindGuestSuccess message.
        getAccountManager().refreshSession((loginSessionStatus, loginError) -> {
            if (loginSessionStatus == LoginSessionStatus.CREATED ||
                    loginSessionStatus == LoginSessionStatus.OPENING ||
                    loginSessionStatus == LoginSessionStatus.CLOSED) {
                return;
            }
            BaseResult result = new BaseResult();
            // With no error the BaseResult is sent with its defaults, which the game reads as the
            // refresh outcome.
            if (loginError != null) {
                SdkUnity.logError("bind error:" + loginError.getMessage());
                result.setMSDKError(loginError);
            }
            SdkUnity.sendToGame(MsgType.OnBindGuestSuccess, result);
        });
    }

    public static void onBindGuestFailure() {
        // Only logs out through the manager; no message is sent back to the game.
        getAccountManager().logout();
    }

    public static void getGuestBindingToken(int platform) {
        // Swaps the guest account for the given platform and replies with
        // OnGetGuestBindingTokenResult, carrying the token on success or the error otherwise.
        getAccountManager().swapGuest(platform, new ResultCallback() {
            @Override
            public void onResult(ShareResult result) {
                OnGetBindingTokenResult bindResult = new OnGetBindingTokenResult();
                if (result.isSuccess()) {
                    bindResult.initFromAuthToken((LoginToken) result.getData());
                } else {
                    bindResult.setMSDKError(result.getError());
                }

                SdkUnity.sendToGame(MsgType.OnGetGuestBindingTokenResult, bindResult);
            }
        });
    }
    /**
     * Behaves exactly like getGuestBindingToken, using a lambda instead of an anonymous
     * ResultCallback, and sends the same message type.
     */
    public static void getGuestBindingTokenV2(int platform) {
        getAccountManager().swapGuest(platform, result -> {
            OnGetBindingTokenResult bindResult = new OnGetBindingTokenResult();
            if (result.isSuccess()) {
                bindResult.initFromAuthToken((LoginToken) result.getData());
            } else {
                bindResult.setMSDKError(result.getError());
            }

            SdkUnity.sendToGame(MsgType.OnGetGuestBindingTokenResult, bindResult);
        });
    }

    public static void getPlatformBindingToken(int platform) {
        // Same reply pattern as the guest swap, but through bindAccount, and answered with
        // OnGetPlatformBindingTokenResult.
        getAccountManager().bindAccount(platform, result -> {
            OnGetBindingTokenResult bindResult = new OnGetBindingTokenResult();
            if (result.isSuccess()) {
                bindResult.initFromAuthToken((LoginToken) result.getData());
            } else {
                bindResult.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnGetPlatformBindingTokenResult, bindResult);
        });
    }

    public static void onBindPlatformCompleted() {
        // Calls unbindAccount on the shared manager and sends nothing back to the game.
        getAccountManager().unbindAccount();
    }
}
