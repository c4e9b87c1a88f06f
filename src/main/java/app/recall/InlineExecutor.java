/*
 * execute returns only after the task finishes, and any exception the task throws reaches the
 * caller of execute.
 */
package app.recall;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread; DirectExecutors hands out its one instance.
 */
enum InlineExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
