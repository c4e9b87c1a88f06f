/*
 * Binder interface with a single call, requestRecall, taking a callback and an id.
 */
package app.recall;

import android.os.IInterface;

public interface RecallService2 extends IInterface {
    void requestRecall(RecallCallback callback, String serverClientId);
}
