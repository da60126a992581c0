/*
 * Turns a JSON object with an optional "terms" string into a PLYConditions and writes one back.
 * fromJson records in a bit mask whether "terms" appeared. When it did, fromJson calls the
 * constructor directly. Otherwise it goes through a reflected default-argument constructor cached
 * in constructorRef. toJson always passes the single "terms" name and value to the writer.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYConditionsJsonAdapter(moshi: Moshi) : JsonAdapter<PLYConditions>() {
    /**
     * Looked up on the first read that lacks "terms" and reused after that. It is volatile so
     * other threads see the cached constructor.
     */
    @Volatile
    private var constructorRef: Constructor<PLYConditions>? = null
    private val options: JsonReader.Options = JsonReader.Options.of("terms")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "terms")

    /**
     * The capacity of 35 is exactly 21 characters for the prefix, 13 for the class name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(")
        append("PLYConditions")
        append(')')
    }

    override fun fromJson(reader: JsonReader): PLYConditions {
        var terms: String? = null
        // Each cleared bit marks a property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    terms = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This equals ~0x1 only when "terms" was read, even as JSON null. In that case null is
        // passed on instead of the declared default.
        if (mask0 == 0x1.inv()) {
            return PLYConditions(
                terms = terms
            )
        }
        // Some properties are missing: use the synthetic constructor so their defaults apply
        val localConstructor: Constructor<PLYConditions> = this.constructorRef
            ?: PLYConditions::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Bit 0 is still set in the mask, which tells the constructor to use the default for
        // terms. The trailing null fills the marker parameter.
        return localConstructor.newInstance(terms, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: PLYConditions?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("terms")
        nullableStringAdapter.toJson(writer, value_.terms)
        writer.endObject()
    }
}
