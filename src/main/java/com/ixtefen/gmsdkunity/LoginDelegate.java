/*
 * Connects the account SDK's login to the game. One LoginManager, created lazily from the game
 * activity, is shared with BindDelegate. Login requests come in either as JSON from the game or as
 * a bare platform code. Their outcome returns through onSessionStatusChanged, since this object is
 * the OnLoginListener, while the other operations use per-call callbacks. Every reply is packed
 * into a BaseResult subclass and sent with SdkUnity.sendToGame, so SdkUnity must already hold the
 * game activity before the first call.
 */
package com.ixtefen.gmsdkunity;

import listener.OnLoginListener;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.login.LoginManager;
import com.ixtefen.sdk.android.login.model.GuestAccount;
import com.ixtefen.sdk.android.login.model.LoginParams;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.google.gson.Gson;

import errors.ErrorReason;

import java.lang.reflect.Method;
import java.util.List;

/**
 * @description: LoginManager 将SDK接入Unity.
 */
public class LoginDelegate implements OnLoginListener {
    /**
     * Shared parser for the game's login-parameter JSON.
     */
    private static Gson gson = new Gson();

    /**
     * Volatile so that, under the double-checked locking below, other threads never see a
     * reference to a partly constructed manager.
     */
    private static volatile LoginManager accountManager = null;

    public static LoginManager getAccountManager() {
        if (accountManager == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each creating a manager.
            synchronized (LoginManager.class) {
                if (accountManager == null) {
                    accountManager = new LoginManager(SdkUnity.getGameActivity());
                }
            }
        }
        return accountManager;
    }

    /**
     * Mirrors the LoginToken fields for the game; setData ignores a null token, leaving every
     * field at 0 or null.
     */
    public static class LoginResult extends BaseResult {
        public int originalPlatform;
        public String openId;
        public String accessToken;
        public int loginPlatform;
        public int primaryPlatform;
        public long expiryTimeInSeconds;

        public void setData(LoginToken authResult) {
            if (authResult != null) {
                this.originalPlatform = authResult.getOriginalPlatform();
                this.openId = authResult.getOpenId();
                this.accessToken = authResult.getAccessToken();
                this.loginPlatform = authResult.getLoginPlatform();
                this.primaryPlatform = authResult.getPrimaryPlatform();
                this.expiryTimeInSeconds = authResult.getExpiryTimeInSeconds();
            }
        }
    }

    /**
     * Gson target for the game's JSON; keys the JSON lacks stay 0, false or null, so a missing
     * platform reads as 0 and takes the default branch of parseLoginParams.
     */
    public static class CompatibleLoginParams {
        public int platform;
        public boolean isOneClick;
        public boolean shouldShowConnect;
        public String pageTitle;
        public List<Integer> scopes;
        public List<Integer> androidVkPermissions;
        public List<Integer> androidFacebookPermissions;
    }

    /**
     * Maps the platform code to a feature class name and calls its static getLoginParams by
     * reflection. Any failure falls back to a bare LoginParams for the platform. It returns null
     * only when Gson yields null for the input.
     */
    public static LoginParams parseLoginParams(String loginParamsJson) {
        CompatibleLoginParams paramsCompatible = gson.fromJson(loginParamsJson, CompatibleLoginParams.class);
        if (paramsCompatible == null) {
            SdkUnity.logError("loginParams is null");
            return null;
        }
        String builderClass;
        // Six platform codes have a feature class; for example, 13 maps to EmailLogin, while 0 or
        // any unlisted code leaves the name empty and skips reflection.
        switch (paramsCompatible.platform) {
            case 1:
                builderClass = "com.ixtefen.gmsdkunity.features.GarenaLogin";
                break;
            case 31:
                builderClass = "com.ixtefen.gmsdkunity.features.TapTapLogin";
                break;
            case 3:
                builderClass = "com.ixtefen.gmsdkunity.features.FacebookLogin";
                break;
            case 5:
                builderClass = "com.ixtefen.gmsdkunity.features.VKLogin";
                break;
            case 13:
                builderClass = "com.ixtefen.gmsdkunity.features.EmailLogin";
                break;
            case 21:
                builderClass = "com.ixtefen.gmsdkunity.features.MobileNumberLogin";
                break;
            default:
                builderClass = "";
                break;
        }

        LoginParams originParams = null;
        // Looking the class up by name lets a feature class be missing from the build: a
        // ClassNotFoundException is only logged and the fallback below is used.
        if (!TextUtils.isEmpty(builderClass)) {
            try {
                // each feature class provides a static getLoginParams(CompatibleLoginParams)
                Method m = Class.forName(builderClass).getMethod("getLoginParams", CompatibleLoginParams.class);
                // The receiver is null because getLoginParams is static.
                originParams = (LoginParams) m.invoke(null, paramsCompatible);
            } catch (ClassNotFoundException e) {
                SdkUnity.logError("LoginDelegate.login(): Class.forName not found");
            } catch (Exception e) {
                SdkUnity.logError("LoginDelegate.login(): invoke getLoginParams error, "+ loginParamsJson);
            }
        }
        // Covers a missing class, a failed invoke, an unlisted platform and a method returning
        // null, so a parsed request always yields non-null params.
        if (originParams == null) {
            originParams = new LoginParams(paramsCompatible.platform);
        }
        return originParams;
    }

    /**
     * Login with specified arguments
     * @param loginParamsJson json string that comes from unity
     */
    public void login(String loginParamsJson) {
        SdkUnity.log("login() called with: loginParamsJson = [" + loginParamsJson + "]");

        // Params is null only when parsing produced nothing, and it is passed on unchanged.
        LoginParams params = parseLoginParams(loginParamsJson);
        // This object is the listener, so the outcome arrives in onSessionStatusChanged as an
        // OnLogin message.
        getAccountManager().loginWithParams(params, LoginDelegate.this);
    }

    public void login(int platform) {
        getAccountManager().loginWithPlatform(platform, LoginDelegate.this);
    }

    @Override
    public void onSessionStatusChanged(@NonNull LoginSessionStatus loginSessionStatus, ErrorReason loginError) {
        SdkUnity.log("Session status: " + loginSessionStatus);
        // Intermediate statuses are ignored, so the game gets OnLogin only for the remaining
        // statuses.
        if (loginSessionStatus == LoginSessionStatus.CREATED ||
                loginSessionStatus == LoginSessionStatus.OPENING ||
                loginSessionStatus == LoginSessionStatus.CLOSED) {
            return;
        }
        LoginResult result = new LoginResult();
        if (loginError != null) {
            SdkUnity.logError("login error:" + loginError.getMessage());
            result.setMSDKError(loginError);
        } else {
            // With no error reported, success is still confirmed against isLoggedIn; a mismatch
            // sends resultCode -2 with the status in the message.
            if (LoginManager.isLoggedIn()) {
                SdkUnity.log("Login Success. Game can send the token to game server");
                LoginToken authResult = LoginManager.getLastLoginToken();
                if (authResult != null) {
                    result.setData(authResult);
                } else {
                    // The resultCode keeps its BaseResult default here; only the message signals
                    // the missing token record.
                    result.message = "login success but get login record failed";
                }
            } else {
                result.resultCode = -2;
                result.message = "LoginSessionStatus is " + loginSessionStatus + ", but AccountManager.isLoggedIn()= false ";
            }
        }
        SdkUnity.sendToGame(MsgType.OnLogin, result);
    }

    public static class OnFindBackGuestResult extends BaseResult {
        public String uid, password;
    }

    public static class GetAvailableLoginPlatformsResult extends BaseResult {
        public List<Integer> platforms;
    }

    /**
     * uid and password are filled only when the success data is a non-null GuestAccount; a success
     * with null data sends resultCode 0 and empty fields.
     */
    public void findBackGuest() {
        getAccountManager().findGuestAccount(result -> {
            OnFindBackGuestResult resultData = new OnFindBackGuestResult();
            if (result.isSuccess()) {
                resultData.resultCode = 0;
                GuestAccount account = (GuestAccount) result.getData();
                if (account != null) {
                    resultData.uid = account.getUid();
                    resultData.password = account.getPassword();
                }
            } else {
                resultData.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnFindBackGuestResult, resultData);
        });
    }

    public void getAvailableLoginPlatforms() {
        getAccountManager().loadAccounts(result -> {
            GetAvailableLoginPlatformsResult resultData = new GetAvailableLoginPlatformsResult();
            if (result.isSuccess()) {
                // Unchecked cast: the platforms list is whatever loadAccounts put in the result
                // data.
                resultData.platforms = (List<Integer>) result.getData();
            } else {
                resultData.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnGetAvailableLoginPlatforms, resultData);
        });
    }

    public String getGuestPassword() {
        return getAccountManager().getGuestKey();
    }

    public String getGuestUID() {
        return getAccountManager().getGuestId();
    }

    public boolean hasGuestAccount() {
        // Builds a new LoginManager on the game activity rather than using the shared instance.
        return new LoginManager(SdkUnity.getGameActivity()).isGuestAvailable();
    }

    public void restoreLogin() {
        SdkUnity.log("restoreLogin() called in thread : " + Thread.currentThread().getName());
        // Replies with OnRestoreLogin, using the same token-record lookup as
        // onSessionStatusChanged.
        getAccountManager().loginWithLastAccount(result -> {
            LoginResult loginResult = new LoginResult();
            if (result.isSuccess()) {
                // This message is overwritten below when no token record exists; a success
                // without a String value leaves it unset.
                loginResult.message = result.getData() instanceof String ? (String) result.getData() : null;
                LoginToken authResult = LoginManager.getLastLoginToken();
                if (authResult != null) {
                    loginResult.setData(authResult);
                } else {
                    loginResult.message = "restoreLogin success but get login record failed";
                }
            } else {
                loginResult.setMSDKError(result.getError());
            }
            SdkUnity.sendToGame(MsgType.OnRestoreLogin, loginResult);
        });
    }

    public void logout() {
        getAccountManager().addSessionListener(success -> {
            BaseResult result = new BaseResult();
            // Maps the callback flag to 0 or -2, the same -2 used when isLoggedIn disagrees with
            // the session status.
            result.resultCode = success ? 0 : -2;
            SdkUnity.sendToGame(MsgType.OnLogout, result);
        });
    }

    public void logoutDirectly() {
        SdkUnity.log("logoutDirectly() called");
       // Clears the session listener on the shared manager and sends no message to the game.
       getAccountManager().clearSessionListener();
    }

    /**
     * Returns synchronously as JSON; with no stored token every LoginResult field is at its
     * default.
     */
    public String getLoginRecord(){
        LoginToken authResult = LoginManager.getLastLoginToken();
        LoginResult loginResult = new LoginResult();
        if (authResult != null) {
            loginResult.setData(authResult);
        }
        String result = new Gson().toJson(loginResult);
        // the record holds the access token, so it is not written to the log
        SdkUnity.log("getLoginRecord: hasRecord=" + (authResult != null));
        return result;
    }

    public void deleteGuest() {
        // Deletes the guest account through the shared manager; no reply is sent to the game.
        getAccountManager().deleteGuest();
    }
}
