package app.playservices;

import api.ApiResult;

/**
 * Discards the result, so the task completes with null.
 */
final class NullResultMapper implements PendingResults.ResultMapper {
    @Override
    public final Object map(ApiResult result) {
        return null;
    }
}
