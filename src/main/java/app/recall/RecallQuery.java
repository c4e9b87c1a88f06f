/*
 * Implements q3.q_2: a() runs RecallSessionCall.INSTANCE on the task runner and returns the
 * resulting Task.
 */
package app.recall;

import com.google.android.gms.tasks.Task;

public final class RecallQuery implements q3.q_2 {
    private final RecallTaskRunner service;

    public RecallQuery(RecallTaskRunner taskRunner) {
        this.service = taskRunner;
    }

    @Override
    public final Task a() {
        return this.service.execute(RecallSessionCall.INSTANCE);
    }
}
