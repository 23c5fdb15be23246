/*
 * Lets Moshi read and write Kotlin byte arrays as Base64 JSON strings. FACTORY hands out the
 * adapter, and the adapter decodes and encodes without line wrapping.
 */
package com.velnelio.shelly.client.adapters

import android.util.Base64
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

class Base64JsonAdapter : JsonAdapter<ByteArray?>() {
    override fun fromJson(reader: JsonReader): ByteArray? {
        // A JSON null gives a null array and is not passed to the decoder.
        if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull()
        return Base64.decode(reader.nextString(), Base64.NO_WRAP)
    }

    override fun toJson(writer: JsonWriter, value: ByteArray?) {
        // A null array is written as an empty string rather than JSON null, so reading it back
        // gives an empty array, not null.
        writer.value(Base64.encodeToString(value ?: byteArrayOf(), Base64.NO_WRAP))
    }

    companion object {
        val FACTORY: Factory = object : Factory {
            override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
                val rawType = Types.getRawType(type)
                // Annotated types are left to other factories; only unannotated types whose raw
                // class is ByteArray get this adapter.
                return if (annotations.isNotEmpty()) {
                    null
                } else if (rawType == ByteArray::class.java) {
                    Base64JsonAdapter()
                } else null
            }
        }
    }
}
