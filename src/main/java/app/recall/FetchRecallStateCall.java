package app.recall;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class FetchRecallStateCall implements RemoteCall {
    public static final FetchRecallStateCall INSTANCE = new FetchRecallStateCall();

    private FetchRecallStateCall() {
    }

    @Override
    public final void accept(Object client, Object completionSource) throws RemoteException {
        // client must be a BaseGmsClient, or the cast throws ClassCastException. The completion
        // value comes from the interface returned by getService().
        BaseGmsClient clientImpl = (BaseGmsClient) client;
        ((TaskCompletionSource) completionSource).setResult(((r3.k_2) clientImpl.getService()).W1());
    }
}
