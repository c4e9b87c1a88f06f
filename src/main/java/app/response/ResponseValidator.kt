/*
 * Turns Retrofit responses into results. validate reads the SDK's data envelope through a handler,
 * and extractBody takes a plain body. Two further checks decide which HTTP responses a converter
 * should parse at all. Every failure is built by ErrorFactory.
 */
package app.response

import com.ixtefen.sdk.android.model.DataResponse
import errors.ErrorCodes
import errors.ErrorFactory
import okhttp3.MediaType
import result.ShareResult
import retrofit2.Response

/** Turns a server envelope into a result. */
interface ResponseHandler {
    fun <T> handle(body: DataResponse<T>, default: T?): ShareResult<T>
}

/** Code 0 is success with the data (or the default); any other code is ErrorReason(code, error). */
object DefaultResponseHandler : ResponseHandler {
    override fun <T> handle(body: DataResponse<T>, default: T?): ShareResult<T> {
        // A non-zero code fails with the server's own code and error text, whatever data came with
        // it.
        if (body.code != 0) {
            return ShareResult.Failure(ErrorFactory.create(body.code, body.error))
        }
        // Code 0 with neither data nor a default fails as SERVER_ERROR with "empty data".
        val data = body.data ?: default
        return if (data != null) ShareResult.Success(data)
        else ShareResult.Failure(ErrorFactory.create(ErrorCodes.SERVER_ERROR, "empty data"))
    }
}

object ResponseValidator {
    /** An HTTP failure or an empty body is SERVER_ERROR; otherwise [handler] reads the envelope. */
    fun <T> validate(response: Response<out DataResponse<T>>, handler: ResponseHandler, default: T?): ShareResult<T> {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // The message carries the status code and reason, such as HTTP 404 followed by its
            // text.
            return ShareResult.Failure(ErrorFactory.create(ErrorCodes.SERVER_ERROR, "HTTP ${response.code()} ${response.message()}"))
        }
        return handler.handle(body, default)
    }

    /** A plain body (no envelope): success gives transform(body), anything else SERVER_ERROR. */
    fun <T, R> Response<T>.extractBody(transform: (T) -> R, default: R?): ShareResult<R> {
        val body = body()
        // A 204 with no body succeeds with the default when one is given. With a null default it
        // fails with an "HTTP 204" message.
        if (isSuccessful && body != null) return ShareResult.Success(transform(body))
        if (isSuccessful && default != null) return ShareResult.Success(default)
        return ShareResult.Failure(ErrorFactory.create(ErrorCodes.SERVER_ERROR, "HTTP ${code()} ${message()}"))
    }

    /** Responses that carry no content (HEAD, 204, 205) are never converted. */
    fun shouldSkipConversion(response: Response<*>): Boolean =
        response.raw().request.method == "HEAD" || response.code() == 204 || response.code() == 205

    /** Only JSON bodies are converted. */
    fun isConvertible(mediaType: MediaType?): Boolean =
        mediaType != null && (mediaType.subtype == "json" || mediaType.subtype.endsWith("+json"))
}
