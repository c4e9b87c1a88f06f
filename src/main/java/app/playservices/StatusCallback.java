package app.playservices;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.common.internal.PendingResultUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.TimeUnit;

final class StatusCallback implements PendingResult.StatusListener {
    final PendingResult client;
    final TaskCompletionSource taskSource;
    final PendingResultUtil.ResultConverter resultMapper;
    final TaskCallback callback;

    StatusCallback(PendingResult client, TaskCompletionSource taskCompletionSource, PendingResultUtil.ResultConverter resultMapper, TaskCallback callback) {
        this.client = client;
        this.taskSource = taskCompletionSource;
        this.resultMapper = resultMapper;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Status status) {
        // When status.isSuccess() holds, the result is read with a zero wait, because this runs after the
        // call has completed; otherwise the task fails with an exception built from the status.
        if (status.isSuccess()) {
            Result result = client.await(0L, TimeUnit.MILLISECONDS);
            taskSource.setResult(resultMapper.convert(result));
        } else {
            taskSource.setException(ApiExceptionUtil.fromStatus(status));
        }
    }
}
