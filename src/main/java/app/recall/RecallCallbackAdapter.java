/*
 * Completes a TaskCompletionSource from callback results. A failure Status is wrapped in an
 * ApiException and passed to taskSource.b, and a successful AuthCodeResult goes through q3.r_2.b
 * into taskSource.c.
 */
package app.recall;

import app.playservices.errors.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class RecallCallbackAdapter extends RecallCallbackStub {
    final TaskCompletionSource taskSource;

    RecallCallbackAdapter(RecallService service, TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onFailure(Status status) {
        ApiException apiException = new ApiException(status);
        this.taskSource.b(apiException);
    }

    @Override
    public final void onSuccess(AuthCodeResult result) {
        this.taskSource.c(q3.r_2.b(result));
    }
}
