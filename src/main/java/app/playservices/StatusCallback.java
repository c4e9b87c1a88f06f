package app.playservices;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import api.ApiResult;
import api.PendingApiCall;

import java.util.concurrent.TimeUnit;

final class StatusCallback implements PendingApiCall.StatusListener {
    final PendingApiCall client;
    final TaskCompletionSource taskSource;
    final PendingResults.ResultMapper resultMapper;
    final TaskCallback callback;

    StatusCallback(PendingApiCall client, TaskCompletionSource taskCompletionSource, PendingResults.ResultMapper resultMapper, TaskCallback callback) {
        this.client = client;
        this.taskSource = taskCompletionSource;
        this.resultMapper = resultMapper;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Status status) {
        // When status.n1() holds, the result is read with a zero wait, because this runs after the
        // call has completed; otherwise the task fails with an exception built from the status.
        if (status.n1()) {
            ApiResult result = client.await(0L, TimeUnit.MILLISECONDS);
            taskSource.c(resultMapper.map(result));
        } else {
            taskSource.b(StatusExceptions.fromStatus(status));
        }
    }
}
