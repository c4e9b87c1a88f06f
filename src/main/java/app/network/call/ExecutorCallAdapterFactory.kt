package app.network.call

import app.util.ResponseValidator
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor

class ExecutorCallAdapterFactory(): Y6.e_2.a_2() {

    override fun a(returnType: Type, annotations: Array<Annotation>, retrofit: Y6.H_2): Y6.e_2? {
        // Only return types whose raw class is Y6.d_2 are adapted here; any other type gets null.
        if (Y6.e_2.a_2.c(returnType) != Y6.d_2::class.java) {
            return null
        }
        // A raw Y6.d_2 with no type argument gives no response type to convert to, so it is
        // rejected.
        if (returnType !is ParameterizedType) {
            throw IllegalArgumentException(
                "Call return type must be parameterized as Call<Foo> or Call<? extends Foo>"
            )
        }
        val responseType = Y6.e_2.a_2.b(0, returnType)

        // No callback executor when a Y6.J_2 annotation is present
        val executor = retrofit.c()?.takeIf { executor ->
            annotations.none { Y6.J_2::class.java.isInstance(it) }
        }

        val converters = retrofit.k(responseType, annotations)

        // The adapter holds the converter and the executor, which may be null, from this one
        // lookup.
        return ExecutorCallAdapter(responseType, executor, converters)
    }

    private class ExecutorCallAdapter(
        private val responseType: Type,
        private val callbackExecutor: Executor?,
        private val converters: Y6.k_2
    ) : Y6.e_2 {
        override fun a(): Type = responseType

        override fun b(call: Y6.d_2): Y6.d_2 = ExecutorCallbackCall(
            call,
            converters,
            callbackExecutor
        )
    }

    private class ExecutorCallbackCall(
        private val call: Y6.d_2,
        private val converters: Y6.k_2,
        private val callbackExecutor: Executor?
    ) : Y6.d_2 {

        override fun a(): F6.B_2 = call.a()

        override fun b(): Boolean = call.b()

        override fun cancel() = call.cancel()

        override fun clone(): Y6.d_2 = call.clone()

        override fun p(callback: Y6.f_2) = call.p(ExecutorCallback(
            callback,
            this
        ))

        private fun convertResponse(response: Y6.G_2): Y6.G_2 = convertResponseBody(response)

        private fun convertResponseBody(response: Y6.G_2): Y6.G_2 {
            // The response goes back unchanged when the validator says to skip it, when it has no
            // body, or when its content type is not convertible.
            if (ResponseValidator.shouldSkipConversion(response)) {
                return response
            }
            val rawBody = response.d() ?: return response
            if (!ResponseValidator.isConvertible(rawBody.e())) {
                return response
            }
            // Reads go through the catcher so an I/O failure inside the converter can be told
            // apart from a parsing failure.
            val catcher = ExceptionCatchingResponseBody(rawBody)
            return try {
                val converted = converters.convert(catcher)
                Y6.G_2.g(converted)
            } catch (e: RuntimeException) {
                // If the conversion broke because the stream read failed, that IOException is
                // thrown instead of e; otherwise e is rethrown.
                catcher.throwFailure()
                throw e
            }
        }

        // Remembers a read failure so it can be rethrown after a failed conversion
        private class ExceptionCatchingResponseBody(private val delegate: F6.E_2) : F6.E_2() {

            private val source = U6.K_2.d(object : U6.m_2(delegate.g()) {
                override fun O(sink: U6.e_2, l: Long): Long {
                    return try {
                        super.O(sink, l)
                    } catch (e: IOException) {
                        failure = e
                        throw e
                    }
                }
            })

            /**
             * Reads only happen after construction, so this null initializer never overwrites a
             * recorded failure.
             */
            private var failure: IOException? = null

            override fun close() = delegate.close()

            override fun d(): Long = delegate.d()

            override fun e(): F6.x_2? = delegate.e()

            override fun g(): U6.g_2 = source

            fun throwFailure() {
                failure?.let { throw it }
            }
        }

        private class ExecutorCallback(
            private val callback: Y6.f_2,
            private val owner: ExecutorCallbackCall
        ) : Y6.f_2 {

            override fun a(call: Y6.d_2, t: Throwable) {
                val failure = {
                    callback.a(call, t)
                }
                // With no executor the callback runs on whatever thread delivered the result.
                owner.callbackExecutor?.execute(failure) ?: run {
                    failure()
                }
            }

            override fun b(call: Y6.d_2, response: Y6.G_2) {
                // A cancelled call is reported as an IOException("Canceled") with owner as the
                // call, and this report skips the executor.
                if (call.b()) {
                    callback.a(owner, IOException("Canceled"))
                    return
                }
                val result = {
                    if (response.e()) {
                        callback.b(call, response)
                    } else {
                        val converted = owner.convertResponse(response)
                        callback.b(call, converted)
                    }
                }
                owner.callbackExecutor?.execute(result) ?: run {
                    result()
                }
            }
        }
    }
}
