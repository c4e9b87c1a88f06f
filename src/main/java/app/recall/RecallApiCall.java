/*
 * One operation run against a GoogleApi client, returning its Task.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public interface RecallApiCall {
    Task execute(GoogleApi client);
}
