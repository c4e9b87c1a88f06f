/*
 * When the earlier task succeeds, then ignores that task's result and returns the Task from
 * client.h(request), which chains the stored request after it. A failed earlier task never reaches
 * then.
 */
package app.recall;

import app.playservices.calls.TaskApiCall;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

public final class RecallContinuation implements SuccessContinuation {
    public final RecallService client;
    public final TaskApiCall request;

    public RecallContinuation(RecallService client, TaskApiCall request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public final Task then(Object o) {
        return this.client.h(this.request);
    }
}
