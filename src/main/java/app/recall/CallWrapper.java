/*
 * Holds one RecallApiCall; execute passes the GoogleApi client to it and returns its Task.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public final class CallWrapper {
    public final RecallApiCall call;

    public CallWrapper(RecallApiCall call) {
        this.call = call;
    }

    public final Task execute(GoogleApi client) {
        return this.call.execute(client);
    }
}
