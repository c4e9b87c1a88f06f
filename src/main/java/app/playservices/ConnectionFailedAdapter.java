/*
 * Adapts an OnConnectionFailedListener to BaseGmsClient.BaseOnConnectionFailedListener, handing
 * each ConnectionResult straight to the delegate. A null delegate is not caught at construction.
 */
package app.playservices;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;

final class ConnectionFailedAdapter implements BaseGmsClient.BaseOnConnectionFailedListener {
    final OnConnectionFailedListener delegate;

    ConnectionFailedAdapter(OnConnectionFailedListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        delegate.onConnectionFailed(connectionResult);
    }
}
