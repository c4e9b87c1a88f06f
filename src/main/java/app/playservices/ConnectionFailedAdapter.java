package app.playservices;

import com.google.android.gms.common.ConnectionResult;

import connection.ConnectionFailureSink;

/**
 * Passes each failure result straight to the delegate, unchanged.
 */
final class ConnectionFailedAdapter implements HttpClient.GmsConnectionFailedListener {
    final ConnectionFailureSink delegate;

    ConnectionFailedAdapter(ConnectionFailureSink delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        delegate.onConnectionFailed(connectionResult);
    }
}
