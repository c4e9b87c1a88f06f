/*
 * GoogleApi bound to q3.f_2.g with default settings and F_2 options. Its override f() reads the
 * options' l field and returns the builder from super.f() unchanged.
 */
package app.recall;

import android.content.Context;

import app.playservices.ClientSettings;
import com.google.android.gms.common.api.GoogleApi;

import q3.F_2;

public final class RecallApi extends GoogleApi {
    public RecallApi(Context value, F_2 options) {
        super(value, q3.f_2.g, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    protected final ClientSettings.Builder f() {
        ClientSettings.Builder googleApiClientBuilder = super.f();
        String str = l() != null ? ((F_2) l()).l : null;
        return googleApiClientBuilder;
    }
}
