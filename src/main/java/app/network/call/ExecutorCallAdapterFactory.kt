/*
 * Adapts Retrofit Call<T> return types so enqueued results are delivered on Retrofit's callback
 * executor and error responses can be turned into successes. get builds an ExecutorCallAdapter,
 * which wraps each call in ExecutorCallbackCall, and enqueue routes the delegate's results through
 * ExecutorCallback. For a non-successful response, the error body is run through the converter for
 * the method's response type and, if that works, handed on as a successful Response. execute()
 * bypasses all of this and returns the delegate's result unchanged.
 */
package app.network.call

import app.response.ResponseValidator
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Timeout
import okio.buffer
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.SkipCallbackExecutor
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor

class ExecutorCallAdapterFactory(): CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Only return types whose raw class is Call are adapted here; any other type gets null.
        if (getRawType(returnType) != Call::class.java) {
            return null
        }
        // A raw Call with no type argument gives no response type to convert to, so it is
        // rejected.
        if (returnType !is ParameterizedType) {
            throw IllegalArgumentException(
                "Call return type must be parameterized as Call<Foo> or Call<? extends Foo>"
            )
        }
        // For Call<User> or Call<? extends User> this gives User, the type the converter targets.
        val responseType = getParameterUpperBound(0, returnType)

        // No callback executor when a SkipCallbackExecutor annotation is present
        val executor = retrofit.callbackExecutor()?.takeIf { executor ->
            annotations.none { SkipCallbackExecutor::class.java.isInstance(it) }
        }

        // Retrofit supplies the converter for the declared type. Here it is applied only to error
        // bodies, since Retrofit has already converted successful bodies before the adapter sees
        // them.
        val converters = retrofit.responseBodyConverter<Any>(responseType, annotations)

        return ExecutorCallAdapter(responseType, executor, converters)
    }

    private class ExecutorCallAdapter(
        private val responseType: Type,
        private val callbackExecutor: Executor?,
        private val converters: Converter<ResponseBody, Any>
    ) : CallAdapter<Any, Call<Any>> {
        override fun responseType(): Type = responseType

        override fun adapt(call: Call<Any>): Call<Any> = ExecutorCallbackCall(
            call,
            converters,
            callbackExecutor
        )
    }

    private class ExecutorCallbackCall(
        private val call: Call<Any>,
        private val converters: Converter<ResponseBody, Any>,
        private val callbackExecutor: Executor?
    ) : Call<Any> {

        override fun request(): Request = call.request()

        override fun isCanceled(): Boolean = call.isCanceled

        override fun cancel() = call.cancel()

        /**
         * The clone keeps the same converter and executor, so the copy behaves the same when
         * enqueued.
         */
        override fun clone(): Call<Any> = ExecutorCallbackCall(call.clone(), converters, callbackExecutor)

        override fun execute(): Response<Any> = call.execute()

        override fun isExecuted(): Boolean = call.isExecuted

        override fun timeout(): Timeout = call.timeout()

        override fun enqueue(callback: Callback<Any>) = call.enqueue(ExecutorCallback(
            callback,
            this
        ))

        private fun convertResponse(response: Response<Any>): Response<Any> = convertResponseBody(response)

        /**
         * Returns the response unchanged when the validator says to skip, when there is no error
         * body, or when its content type is not convertible. Otherwise the converted object
         * becomes the body of Response.success, so a 404 with a convertible error body reaches the
         * caller as a 200 success.
         */
        private fun convertResponseBody(response: Response<Any>): Response<Any> {
            if (ResponseValidator.shouldSkipConversion(response)) {
                return response
            }
            val rawBody = response.errorBody() ?: return response
            if (!ResponseValidator.isConvertible(rawBody.contentType())) {
                return response
            }
            val catcher = ExceptionCatchingResponseBody(rawBody)
            return try {
                val converted = converters.convert(catcher)
                Response.success(converted)
            } catch (e: RuntimeException) {
                // If reading the body threw, the recorded IOException is rethrown in place of the
                // converter's exception; otherwise e propagates.
                catcher.throwFailure()
                throw e
            }
        }

        // Remembers a read failure so it can be rethrown after a failed conversion
        private class ExceptionCatchingResponseBody(private val delegate: ResponseBody) : ResponseBody() {

            /**
             * Records any IOException from the underlying source before rethrowing it, because a
             * converter may wrap it in a RuntimeException.
             */
            private val source = (object : ForwardingSource(delegate.source()) {
                override fun read(sink: Buffer, l: Long): Long {
                    return try {
                        super.read(sink, l)
                    } catch (e: IOException) {
                        failure = e
                        throw e
                    }
                }
            }).buffer()

            private var failure: IOException? = null

            override fun close() = delegate.close()

            override fun contentLength(): Long = delegate.contentLength()

            override fun contentType(): MediaType? = delegate.contentType()

            override fun source(): BufferedSource = source

            fun throwFailure() {
                failure?.let { throw it }
            }
        }

        private class ExecutorCallback(
            private val callback: Callback<Any>,
            private val owner: ExecutorCallbackCall
        ) : Callback<Any> {

            override fun onFailure(call: Call<Any>, t: Throwable) {
                val failure = {
                    callback.onFailure(call, t)
                }
                // Without an executor, the callback runs on the thread that delivered the
                // delegate's failure.
                owner.callbackExecutor?.execute(failure) ?: run {
                    failure()
                }
            }

            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A canceled call is reported directly on the delivering thread, not through the
                // executor, and passes the wrapper rather than the delegate as the call.
                if (call.isCanceled) {
                    callback.onFailure(owner, IOException("Canceled"))
                    return
                }
                val result = {
                    if (response.isSuccessful) {
                        callback.onResponse(call, response)
                    } else {
                        // Any conversion exception goes to onFailure, and the null result then
                        // keeps onResponse from also being called.
                        val converted = try {
                            owner.convertResponse(response)
                        } catch (e: Exception) {
                            callback.onFailure(call, e)
                            null
                        }
                        if (converted != null) callback.onResponse(call, converted)
                    }
                }
                owner.callbackExecutor?.execute(result) ?: run {
                    result()
                }
            }
        }
    }
}
