/*
 * Adapts a ConnectionCallbacks object to the BaseGmsClient.BaseConnectionCallbacks shape, so code
 * that accepts only the latter can drive it. Both the suspension cause and the connection bundle
 * reach the delegate as given.
 */
package app.playservices;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.BaseGmsClient;

// Forwards connection callbacks to the delegate sink.
final class ConnectionCallbacksAdapter implements BaseGmsClient.BaseConnectionCallbacks {
    final ConnectionCallbacks delegate;

    ConnectionCallbacksAdapter(ConnectionCallbacks delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        delegate.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        delegate.onConnected(bundle);
    }
}
