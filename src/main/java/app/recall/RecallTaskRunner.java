/*
 * Built from an Application through DispatcherFactory. Each RecallApiCall is wrapped in a
 * CallWrapper and handed to the dispatcher, and the dispatcher's Task is returned.
 */
package app.recall;

import android.app.Application;

import com.google.android.gms.tasks.Task;

import java.util.Objects;

public final class RecallTaskRunner {
    private final TaskDispatcher dispatcher;

    private RecallTaskRunner(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static RecallTaskRunner create(Application application) {
        return new RecallTaskRunner(DispatcherFactory.create(application));
    }

    public final Task execute(RecallApiCall request) {
        // A null request fails here with NullPointerException before anything is dispatched.
        Objects.requireNonNull(request);
        CallWrapper task = new CallWrapper(request);
        return this.dispatcher.dispatch(task);
    }
}
