/*
 * Builds a RecallClientImpl from the context, looper, client settings and both connection
 * listeners it is given. The apiOptions argument is not passed to the client.
 */
package app.recall;

import android.content.Context;
import android.os.Looper;

import app.playservices.ClientSettings;
import app.playservices.calls.ConnectionCallbacks;
import app.playservices.calls.OnConnectionFailedListener;
import com.google.android.gms.common.api.Api;

final class RecallClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings googleApiClientBuilder, Object apiOptions, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
        return new RecallClientImpl(context, looper, googleApiClientBuilder, connectedListener, connectionFailedListener);
    }
}
