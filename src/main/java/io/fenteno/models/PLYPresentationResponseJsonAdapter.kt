/*
 * Converts PLYPresentationResponse to and from a JSON object whose single key, presentation, is
 * decoded by the PLYPresentation adapter taken from Moshi. fromJson records in bit 0 of a mask
 * whether that key appeared. It picks the primary constructor when the key appeared, or a cached
 * reflective constructor that applies the property's default when it did not, while toJson writes
 * the one key back.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PLYPresentationResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYPresentationResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("presentation")

    private val nullablePLYPresentationAdapter: JsonAdapter<PLYPresentation?> =
            moshi.adapter(PLYPresentation::class.java, emptySet(), "presentation")

    @Volatile
    private var constructorRef: Constructor<PLYPresentationResponse>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("PLYPresentationResponse").append(')') }

    override fun fromJson(reader: JsonReader): PLYPresentationResponse {
        var presentation: PLYPresentation? = null
        // Bit 0 cleared means presentation was seen, even with a JSON null value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    presentation = nullablePLYPresentationAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Property present: no defaults needed, use the primary constructor
        return if (mask0 == 0xfffffffe.toInt()) {
            // Reached when mask0 is 0xfffffffe, and an explicit null presentation is passed here
            // as null instead of being replaced by the default.
            PLYPresentationResponse(
                    presentation = presentation
            )
        } else {
            // An absent key leaves mask0 at -1, so the set bit 0 makes the constructor use
            // presentation's declared default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PLYPresentationResponse> = this.constructorRef ?:
                    PLYPresentationResponse::class.java.getDeclaredConstructor(PLYPresentation::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            localConstructor.newInstance(
                    presentation,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: PLYPresentationResponse?
    ) {
        // A null value is rejected with IllegalArgumentException unless this adapter is wrapped
        // with nullSafe().
        requireNotNull(value_) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
        writer.beginObject()
        writer.name("presentation")
        nullablePLYPresentationAdapter.toJson(writer, value_.presentation)
        writer.endObject()
    }
}
