/*
 * Turns the game's integer permission list into a FacebookLoginParams for the login layer.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams;
import com.ixtefen.sdk.android.login.facebook.model.FacebookPermission;
import com.ixtefen.sdk.android.login.model.LoginParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform 3's feature class, found by LoginDelegate.parseLoginParams: the Facebook permissions the
 * game asks for, given as FacebookPermission ordinals.
 */
public class FacebookLogin {
    /**
     * A null list yields an empty permission list; otherwise each Integer indexes
     * FacebookPermission.values(), so [0, 2] gives the first and third constants in that order,
     * with duplicates kept.
     */
    public static LoginParams getLoginParams(LoginDelegate.CompatibleLoginParams params) {
        List<FacebookPermission> permissions = new ArrayList<>();
        if (params.androidFacebookPermissions != null) {
            for (Integer permission : params.androidFacebookPermissions) {
                // An out-of-range index or a null element throws, and reordering
                // FacebookPermission changes what each number means.
                permissions.add(FacebookPermission.values()[permission]);
            }
        }
        return new FacebookLoginParams(permissions);
    }
}
