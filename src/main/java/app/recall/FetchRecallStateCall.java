package app.recall;

import app.playservices.BaseGmsClient;
import app.playservices.calls.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FetchRecallStateCall implements RemoteCall {
    public static final FetchRecallStateCall INSTANCE = new FetchRecallStateCall();

    private FetchRecallStateCall() {
    }

    @Override
    public final void accept(Object client, Object completionSource) {
        // client must be a BaseGmsClient, or the cast throws ClassCastException. The completion
        // value comes from the interface returned by D().
        BaseGmsClient clientImpl = (BaseGmsClient) client;
        ((TaskCompletionSource) completionSource).c(((r3.k_2) clientImpl.D()).W1());
    }
}
