/*
 * Static accessor that hands out the shared InlineExecutor.INSTANCE as an Executor.
 */
package app.recall;

import java.util.concurrent.Executor;

public abstract class DirectExecutors {
    public static Executor getExecutor() {
        return InlineExecutor.INSTANCE;
    }
}
