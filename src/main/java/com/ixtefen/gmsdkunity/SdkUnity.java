/*
 * A static bridge between a Unity game and the native SDK: Unity calls these static methods, and
 * asynchronous outcomes go back through sendToGame, which hands a MsgType name and a result object
 * to UnityMessage. init must run first because it captures the current Unity activity, which the
 * server lookup, debug assistant, toasts, package name and ShareDelegate all use as their context.
 * Most setters follow one read-copy-replace pattern on the shared AppContextHolder config: read
 * it, copy it into a builder, change one field, build, and store the result. Because each setter
 * starts from the stored config, later calls keep the changes made by earlier ones.
 */
package com.ixtefen.gmsdkunity;

import login.session.ServerRecommendationApi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.gmsdkunity.utils.UnityMessage;
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import core.AppContextHolder;
import core.SdkConfig;
import result.ResultCallback;
import result.ShareResult;

import ui.ActivityLauncher;

import config.LocaleProvider;
import config.AppIdProvider;

import errors.ErrorReason;

import privacy.PrivacyPolicyManager;

public class SdkUnity {
    /**
     * Null until init runs. It is read through getGameActivity by this class and by ShareDelegate.
     */
    private static Activity gameActivity;

    private static final String TAG = "[GMSdkUnity]";

    /**
     * Set by init and setLog. Only shouldWriteLog is ever read, by shouldLog; log and logError
     * discard their messages whatever these hold.
     */
    private static boolean shouldWriteLog;
    private static boolean shouldWriteLogError;

    public static void init(boolean bDebugMode) {
        // Both flags start from the debug mode; setLog can set them separately later.
        shouldWriteLogError = shouldWriteLog = bDebugMode;

        gameActivity = UnityPlayer.currentActivity;
        // Needs UnityPlayer.currentActivity to be non-null when init runs, since getClass on null
        // throws NullPointerException.
        log("init used activity: " + gameActivity.getClass().getSimpleName());
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static void logError(String message) {
        // No-op: log output is disabled.
    }

    public static void logError(ErrorReason error) {
        logError(error.getLocalizedMessage());
    }

    public static void log(String message) {
        // No-op: log output is disabled.
    }

    /**
     * The enum constant's name becomes the message name, so renaming a MsgType constant changes
     * what the Unity side receives.
     */
    public static void sendToGame(MsgType method, Object result) {
        UnityMessage.getInstance().sendToUnity(method.name(), result);
    }

    /**
     * Copies the three RecommendedServerInfo values into public fields when constructed, giving
     * the result a flat shape for sending to Unity.
     */
    public static class CompatibleRecommendedServerInfo {
        public CompatibleRecommendedServerInfo(RecommendedServerInfo raw) {
            this.country = raw.getCountry();
            this.countryCode = raw.getCountryCode();
            this.recommendedServer = raw.getRecommendedServer();
        }

        public String country;
        public String countryCode;
        public String recommendedServer;
    }

    public static class OnGetServerRecommendationResult extends BaseResult {
        public CompatibleRecommendedServerInfo data;
    }


    /**
     * The two codes form the locale for the request, e.g. ("en", "US") gives en_US. Each callback
     * sends exactly one GetServerRecommendationResult: on success data is filled; on failure data
     * stays null and the error is logged and set on the result.
     */
    public static void getServerRecommendation(String languageCode, String country) {
        Locale deviceLocale = new Locale(languageCode, country);

        ServerRecommendationApi.fetch(getGameActivity(), deviceLocale, new ResultCallback() {
            @Override
            public void onResult(@NonNull ShareResult result) {
                OnGetServerRecommendationResult serverRecommendationResult = new OnGetServerRecommendationResult();

                if (result.isSuccess()) {
                    // The cast assumes a successful result carries a RecommendedServerInfo; any
                    // other payload throws ClassCastException here.
                    serverRecommendationResult.data = new CompatibleRecommendedServerInfo((RecommendedServerInfo) result.getData());
                } else {
                    ErrorReason error = result.getError();
                    SdkUnity.logError(error);
                    serverRecommendationResult.setMSDKError(error);
                }

                sendToGame(MsgType.GetServerRecommendationResult, serverRecommendationResult);
            }
        });
    }

    public static void openDebugAssistant() {
        ActivityLauncher.start(gameActivity, new Intent("com.ixtefen.sdk.android.assistant.ui.AssistantActivity"));
    }

    /**
     * Overrides the flags that init set from the debug mode.
     */
    public static void setLog(boolean debugLog, boolean errorLog) {
        shouldWriteLog = debugLog;
        shouldWriteLogError = errorLog;
    }

    /**
     * Only turns native debug logging on; no method here turns it off again.
     */
    public static void enableNativeDebugLog() {
        log("enableNativeDebugLog() called");
        SdkConfig config = AppContextHolder.getConfig();
        config = config.toBuilder().setNativeDebugLogEnabled(true).build();
        AppContextHolder.setConfig(config);
    }

    /**
     * Replaces the configured extra user-agent entries with a cleaned copy of the array. A null
     * array becomes empty, which clears any earlier entries. Example: {" a ", null, "  ", "x\ty"}
     * yields ["a"]: the null and blank entries are skipped, and the tab inside "x\ty" drops that
     * entry.
     */
    public static void setExtraUserAgent(String[] extra) {
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.SdkConfigBuilder builder = config.toBuilder();
        extra = extra != null ? extra : new String[0];

        List<String> extraList = new ArrayList<>(extra.length);
        for (String raw : extra) {
            if (raw == null) {
                continue;
            }
            // trim strips leading and trailing characters up to U+0020, so edge newlines vanish
            // here ("b\n" is kept as "b"). Only interior control characters reach the check below.
            String subExtra = raw.trim();
            if (subExtra.isEmpty()) {
                // empty string
                continue;
            }

            // Drop entries containing ISO control characters
            boolean containsISOControl = false;
            for (int i = 0; i < subExtra.length(); i++) {
                if (Character.isISOControl(subExtra.charAt(i))) {
                    containsISOControl = true;
                    break;
                }
            }

            if (!containsISOControl) {
                // no control characters
                extraList.add(subExtra);
            }
        }

        // The filtered array replaces the earlier setting rather than adding to it.
        builder.setExtraUserAgent(extraList.toArray(new String[0]));

        AppContextHolder.setConfig(builder.build());
    }

    public static void setHideSensitiveLog(boolean hideSensitiveLog) {
        SdkConfig config = AppContextHolder.getConfig();
        config = config.toBuilder().setHideSensitiveLog(hideSensitiveLog).build();
        AppContextHolder.setConfig(config);
    }

    public static int getChannelSource() {
        return AppContextHolder.getChannelSource();
    }

    public static boolean isPlatformAppInstalled(int app) {
        return AppContextHolder.isPlatformAppInstalled(app);
    }

    /**
     * Joins language and country with an underscore, e.g. en_US. An empty country gives "en_".
     */
    public static String getDefaultLocale() {
        Locale locale = LocaleProvider.INSTANCE.getLocale();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static void showToast(String text) {
        // Before init there is no context, so the toast is silently skipped.
        if (getGameActivity() == null) {
            return;
        }
        Toast.makeText(getGameActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public static int getEnvironment() {
        // Returns the enum ordinal, so the number depends on the declaration order of
        // SdkEnvironment.
        return AppContextHolder.getConfig().getEnvironment().ordinal();
    }

    public static void setEnvironment(int env) {
        // 0 = PRODUCTION, 1 = TEST, 2 = DEV; anything else falls back to PRODUCTION
        AppContextHolder.SdkEnvironment environment = AppContextHolder.SdkEnvironment.PRODUCTION;
        switch (env) {
            case 0:
                break;
            case 1:
                environment = AppContextHolder.SdkEnvironment.TEST;
                break;
            case 2:
                environment = AppContextHolder.SdkEnvironment.DEV;
                break;
        }
        // The config is rebuilt and replaced even when the environment is unchanged.
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.SdkConfigBuilder builder = config.toBuilder();
        builder.setEnvironment(environment);
        AppContextHolder.setConfig(builder.build());
    }

    public static String getApplicationId() {
        return AppIdProvider.INSTANCE.getAppId();
    }

    public static String getApplicationKey() {
        return AppContextHolder.getConfig().getApplicationKey();
    }

    public static void setApplicationKey(String appKey) {
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.SdkConfigBuilder builder = config.toBuilder();
        builder.setApplicationKey(appKey);
        AppContextHolder.setConfig(builder.build());
    }

    public static void setStorageNamePrefix(String prefix) {
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.SdkConfigBuilder builder = config.toBuilder();
        // A null or empty prefix keeps the current prefix, but the config is still rebuilt and
        // stored.
        if (!TextUtils.isEmpty(prefix)) {
            builder.setStorageNamePrefix(prefix);
        }
        AppContextHolder.setConfig(builder.build());
    }

    public static void setFacebookGraphApiVersion(String version) {
        AppContextHolder.setConfig(AppContextHolder.getConfig()
                .toBuilder()
                .setFacebookGraphApiVersion(version)
                .build());
    }

    public static void setLoadingIndicatorEnabled(boolean enabled) {
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.SdkConfigBuilder builder = config.toBuilder();
        builder.setLoadingIndicatorEnabled(enabled);
        AppContextHolder.setConfig(builder.build());
    }

    public static boolean getLoadingIndicatorEnabled() {
        SdkConfig config = AppContextHolder.getConfig();
        return config.isLoadingIndicatorEnabled();
    }

    public static void setRefreshTokenInterval(long ms) {
        AppContextHolder.setConfig(AppContextHolder.getConfig()
                .toBuilder()
                .setRefreshTokenInterval(ms)
                .build());
    }

    public static void setInspectTokenInterval(long ms) {
        AppContextHolder.setConfig(AppContextHolder.getConfig()
                .toBuilder()
                .setInspectTokenInterval(ms)
                .build());
    }

    public static void overrideHost(String host) {
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.SdkConfigBuilder builder = config.toBuilder();
        builder.setHost(host);
        AppContextHolder.setConfig(builder.build());
    }

    public static void overrideOAuthHost(String host) {
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.SdkConfigBuilder builder = config.toBuilder();
        builder.setOAuthHost(host);
        AppContextHolder.setConfig(builder.build());
    }

    public static void setPermissionRationaleDialogEnable(boolean enabled) {
        SdkConfig config = AppContextHolder.getConfig();
        AppContextHolder.setConfig(config.toBuilder().setPermissionRationaleDialogEnabled(enabled).build());
    }

    public static void setLocalBackupEnable(boolean enabled) {
        SdkConfig config = AppContextHolder.getConfig();
        // toBackupBuilder starts from the current backup settings, so passing the builder back
        // changes only the local flag and keeps the cloud flag and file name. The two methods that
        // follow use the same steps.
        SdkConfig.BackupConfigBuilder backupConfigBuilder = config.toBackupBuilder();
        backupConfigBuilder.setLocalBackupEnabled(enabled);
        config = config.toBuilder()
                .setBackupConfig(backupConfigBuilder)
                .build();
        AppContextHolder.setConfig(config);
    }

    public static void setCloudBackupEnable(boolean enabled) {
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.BackupConfigBuilder backupConfigBuilder = config.toBackupBuilder();
        backupConfigBuilder.setCloudBackupEnabled(enabled);
        config = config.toBuilder()
                .setBackupConfig(backupConfigBuilder)
                .build();
        AppContextHolder.setConfig(config);
    }

    public static void setCustomExternalFileName(String fileName) {
        SdkConfig config = AppContextHolder.getConfig();
        SdkConfig.BackupConfigBuilder backupConfigBuilder = config.toBackupBuilder();
        backupConfigBuilder.setCustomExternalFileName(fileName);
        config = config.toBuilder()
                .setBackupConfig(backupConfigBuilder)
                .build();
        AppContextHolder.setConfig(config);
    }

    public static void setPrivacyPolicyStatus(int status) {
        PrivacyPolicyManager.setStatus(status);
    }

    public static int getPrivacyPolicyStatus() {
        return PrivacyPolicyManager.getStatus();
    }

    public static boolean isPrivacyPolicyAgreed() {
        return PrivacyPolicyManager.isAgreed();
    }

    public static String getDeviceID() {
        return String.valueOf(AppContextHolder.getDeviceId());
    }

    public static boolean isDebugEnabled() {
        // Before any config is stored, debug is reported as disabled instead of throwing.
        if (AppContextHolder.getConfig() == null) {
            return false;
        }
        return AppContextHolder.getConfig().isDebugEnabled();
    }

    /**
     * Nothing exits or closes here. It only registers a listener, so whenever the exit dialog
     * manager calls showExitDialog, the game receives OnShowExitDialog with an empty BaseResult
     * and decides what to do.
     */
    public static void exitApp() {
        AppContextHolder.exitDialogManager.setListener(new AppContextHolder.ExitDialogListener() {
            @Override
            public void showExitDialog() {
                sendToGame(MsgType.OnShowExitDialog, new BaseResult());
            }
        });
    }

    public static String getNativeSDKVersion() {
        return "5.15.2";
    }

    public static String getPackageName() {
        // The activity serves as the Context. Before init this returns an empty string.
        Context applicationContext = getGameActivity();
        return applicationContext != null ? applicationContext.getPackageName() : "";
    }

    /**
     * The only reader of shouldWriteLog. It reflects init or setLog, not whether log writes
     * anything.
     */
    public static boolean shouldLog() {
        return shouldWriteLog;
    }
}
