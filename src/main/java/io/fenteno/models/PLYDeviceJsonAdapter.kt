/*
 * Converts between JSON objects holding a required "id" and an optional "name" and PLYDevice
 * values. Unlike name, id has no mask bit: it is checked for presence after the loop and fails
 * with Util.missingProperty if absent. Only name is tracked in mask0. Its bit decides between the
 * direct constructor and the cached reflected one that applies name's default.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<PLYDevice>() {
    @Volatile
    private var constructorRef: Constructor<PLYDevice>? = null
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name")
    /**
     * A non-null adapter is used for id, so a JSON null id is rejected while parsing.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(")
        append("PLYDevice")
        append(')')
    }

    override fun fromJson(reader: JsonReader): PLYDevice {
        var id: String? = null
        var name: String? = null
        // Each cleared bit marks a defaulted property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // No mask bit is cleared for id. An explicit null throws unexpectedNull at once,
                // while an absent id is caught after the loop.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                    "id", reader)
                1 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    // name is the second constructor parameter, so it owns bit 0x2, and bit 0x1,
                    // which belongs to id, is never cleared.
                    mask0 = mask0 and 0x2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // True only when name was read. For example, {"id":"a"} leaves mask0 at -1, so the
        // reflected path runs with name's default.
        if (mask0 == 0x2.inv()) {
            return PLYDevice(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                name = name
            )
        }
        // Some properties are missing: use the synthetic constructor so their defaults apply
        val localConstructor: Constructor<PLYDevice> = this.constructorRef
            ?: PLYDevice::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The id check is repeated here because the reflected path is reached without passing
        // through the one above.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            name,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: PLYDevice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
