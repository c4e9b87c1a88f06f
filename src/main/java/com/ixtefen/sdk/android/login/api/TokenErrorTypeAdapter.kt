/*
 * Gson adapter for string fields that reads values through Gson's built-in STRING adapter and
 * returns them unchanged. When the value is error_token or error_token_session, it also calls
 * LoginManager2.logout during deserialization itself.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.login.LoginManager2
import com.google.gson.TypeAdapter
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class TokenErrorTypeAdapter : TypeAdapter<String?>() {
    override fun write(out: JsonWriter, value: String?) {
        stringAdapter.write(out, value)
    }

    override fun read(reader: JsonReader): String? {
        return stringAdapter.read(reader).also { value ->
            // a token error from the server ends the local login
            when (value) {
                "error_token", "error_token_session" -> LoginManager2.logout()
            }
        }
    }

    private val stringAdapter: TypeAdapter<String?>
        get() = TypeAdapters.STRING
}
