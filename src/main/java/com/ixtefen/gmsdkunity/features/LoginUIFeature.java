/*
 * Opens the login UI from a theme code, a platform list and per-platform JSON parameters, then
 * hands session status changes to a LoginDelegate. ShowLoginDialog creates one BrineFenLauncher on
 * first use, registers this object as its listener, builds the theme and one LoginParams per
 * platform, and launches. The launcher reports results back through onSessionStatusChanged.
 */
package com.ixtefen.gmsdkunity.features;

import listener.OnLoginListener;

import brinefen.BrineFenLauncher;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.sdk.android.login.model.LoginParams;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.ui.model.BrineFenParams;

import common.LoginTheme;
import errors.ErrorReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginUIFeature implements OnLoginListener {
    private BrineFenLauncher manager;
    private LoginDelegate loginDelegate;

    public void ShowLoginDialog(int themeTypeInt, int[] platforms, String[] loginParamsJsonList) {
        SdkUnity.log("ShowLoginDialog() called with: themeTypeInt = [" + themeTypeInt + "], platforms = [" + Arrays.asList(platforms) + "], loginParamsJsonList = [" + Arrays.asList(loginParamsJsonList) + "]");
        if (manager == null) {
            manager = new BrineFenLauncher(SdkUnity.getGameActivity());
        }
        // This object is registered as the listener on every call, before the launch below.
        manager.start(this);

        // Theme codes: 1 gives Light, 2 gives Dark, and any other value, including 0, keeps
        // Default.
        LoginTheme loginTheme = LoginTheme.Default;
        if (themeTypeInt == 1) {
            loginTheme = LoginTheme.Light;
        } else if (themeTypeInt == 2) {
            loginTheme = LoginTheme.Dark;
        }
        List<Integer> platformsList = new ArrayList<>();
        for (int i = 0; i < platforms.length; i++) {
            platformsList.add(platforms[i]);
        }

        List<LoginParams> loginParamsList = new ArrayList<>();
        // loginParamsJsonList is read by platform index, so it needs at least as many entries as
        // platforms; a null or empty entry keeps the default params.
        for (int i = 0; i < platforms.length; i++) {
            LoginParams params = new LoginParams(platforms[i]);
            if (!TextUtils.isEmpty(loginParamsJsonList[i])) {
                LoginParams paramsFromJson = LoginDelegate.parseLoginParams(loginParamsJsonList[i]);
                // Parsed params replace the defaults only when their platform type matches this
                // slot; for example, platforms {3} with JSON for type 5 keeps new LoginParams(3).
                if (paramsFromJson.getPlatformType() == platforms[i]) {
                    params = paramsFromJson;
                }
            }
            loginParamsList.add(params);
        }
        BrineFenParams brineFenParams = new BrineFenParams(new ArrayList<>(loginParamsList), new ArrayList<>(platformsList));
        manager.launch(loginTheme, brineFenParams);
    }

    @Override
    public void onSessionStatusChanged(@NonNull LoginSessionStatus sessionStatus, ErrorReason reason) {
        // The delegate is created on the first status callback and reused for later ones.
        if (loginDelegate == null) {
            loginDelegate = new LoginDelegate();
        }
        loginDelegate.onSessionStatusChanged(sessionStatus, reason);
    }
}
