/*
 * Remote step that gets the connected client's service through D() and calls requestRecall on it.
 * It passes a RecallCallbackAdapter that completes the given TaskCompletionSource. Both casts
 * throw ClassCastException if the framework passes other types.
 */
package app.recall;

import app.playservices.BaseGmsClient;
import app.playservices.calls.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RecallRemoteCall implements RemoteCall {
    public final RecallService client;

    public RecallRemoteCall(RecallService client) {
        this.client = client;
    }

    @Override
    public final void accept(Object client, Object completionSource) {
        BaseGmsClient clientImpl = (BaseGmsClient) client;
        TaskCompletionSource typedCompletionSource = (TaskCompletionSource) completionSource;
        ((RecallService2) clientImpl.D()).requestRecall(new RecallCallbackAdapter(this.client, typedCompletionSource), "unusedServerClientId");
    }
}
