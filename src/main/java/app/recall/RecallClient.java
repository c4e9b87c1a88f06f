/*
 * Implements q3.j_2 by building a RecallApiCall for each method and running it on the
 * RecallTaskRunner. a sends a RecallEvent and does not return the Task, b runs
 * FetchStateCall.INSTANCE, and c fetches a page with -1 for both page size and page number.
 */
package app.recall;

import com.google.android.gms.tasks.Task;

public final class RecallClient implements q3.j_2 {

    private final RecallTaskRunner service;

    public RecallClient(RecallTaskRunner taskRunner) {
        this.service = taskRunner;
    }

    @Override
    public final void a(String str, long value) {
        RecallEvent requestBuilder = new RecallEvent(str, value);
        this.service.execute(requestBuilder);
    }

    @Override
    public final Task b() {
        return this.service.execute(FetchStateCall.INSTANCE);
    }

    @Override
    public final Task c(String str) {
        return this.fetchPage(str, -1, -1);
    }

    public final Task fetchPage(String str, int pageSize, int pageNumber) {
        RecallPageRequest requestBuilder = new RecallPageRequest(str, pageSize, pageNumber);
        return this.service.execute(requestBuilder);
    }
}
