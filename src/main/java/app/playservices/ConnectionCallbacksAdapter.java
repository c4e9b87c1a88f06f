package app.playservices;

import android.os.Bundle;

import connection.ConnectionSink;

// Forwards connection callbacks to the delegate sink.
final class ConnectionCallbacksAdapter implements HttpClient.GmsConnectionCallbacks {
    /**
     * Each callback is passed straight through, unchanged and on the calling thread.
     */
    final ConnectionSink delegate;

    ConnectionCallbacksAdapter(ConnectionSink delegate) {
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
