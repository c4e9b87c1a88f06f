/*
 * Gson adapter that keeps an unsigned 64-bit id as decimal text and validates it on both read and
 * write.
 */
package com.ixtefen.sdk.android.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads an unsigned 64-bit id, sent as a number or a string, as its decimal text, so values
 * above Long.MAX_VALUE keep every digit.
 */
class ULongJsonAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) {
        // toULong throws on a sign or a non-digit and drops leading zeros, so "007" is written as
        // the string "7".
        if (value == null) out.nullValue() else out.value(value.toULong().toString())
    }

    override fun read(reader: JsonReader): String {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return ""
        }
        // nextString accepts number and string tokens alike, so 18446744073709551615 keeps every
        // digit, while -1 or 1.5 throws NumberFormatException.
        return reader.nextString().toULong().toString()
    }
}
