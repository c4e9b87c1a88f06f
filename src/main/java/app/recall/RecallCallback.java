package app.recall;

import android.os.IInterface;

/**
 * The binder callback that RecallService2.requestRecall answers through.
 */
public interface RecallCallback extends IInterface {
}
