/*
 * Stateless singleton whose execute issues a read through doRead. FetchRecallStateCall.INSTANCE is
 * the remote step, and 6709 is the method key.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class RecallSessionCall implements RecallApiCall {
    public static final RecallSessionCall INSTANCE = new RecallSessionCall();

    private RecallSessionCall() {
    }

    @Override
    public final Task execute(GoogleApi client) {
        return client.doRead(TaskApiCall.builder().run(FetchRecallStateCall.INSTANCE).setMethodKey(6709).build());
    }
}
