/*
 * Result converter that ignores its input and always yields null, so a task completed through it
 * carries no value.
 */
package app.playservices;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.PendingResultUtil;

final class NullResultMapper implements PendingResultUtil.ResultConverter {
    @Override
    public final Object convert(Result result) {
        return null;
    }
}
