/*
 * Converts EventApi to and from a JSON object with "name" and "properties" keys. Reading walks the
 * object once, skips unknown keys and records in a bit mask whether "properties" appeared. If it
 * did, the primary constructor is called; otherwise the Kotlin default-argument constructor is
 * found by reflection, cached and given the mask so the default applies. Writing always emits both
 * keys.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import io.fenteno.models.PLYEventProperties

import java.lang.reflect.Constructor

internal class EventApiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EventApi>() {
    /**
     * Key order sets the indexes selectName returns: 0 for name, 1 for properties, -1 for anything
     * else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "properties")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    private val nullablePLYEventPropertiesAdapter: JsonAdapter<PLYEventProperties?> =
        moshi.adapter(PLYEventProperties::class.java, emptySet(), "properties")

    /**
     * Cached default-argument constructor; concurrent first reads may each look it up and store an
     * equivalent one.
     */
    @Volatile
    private var constructorRef: Constructor<EventApi>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("EventApi").append(')')
    }

    override fun fromJson(reader: JsonReader): EventApi {
        var name: String? = null
        var properties: PLYEventProperties? = null
        // All bits start set, meaning every defaultable argument is still missing; bit 1 belongs
        // to properties.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null name fails here; an absent name fails later through
                // missingProperty.
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
                    reader)
                1 -> {
                    properties = nullablePLYEventPropertiesAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // This is equal only when properties was read, even as JSON null.
        // {"name":"a","properties":null} takes this path, while {"name":"a"} leaves mask0 at -1
        // and goes to the reflective constructor below.
        if (mask0 == 0xfffffffd.toInt()) {
            return EventApi(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                properties = properties
            )
        }
        val localConstructor: Constructor<EventApi> = this.constructorRef ?:
            EventApi::class.java.getDeclaredConstructor(
                String::class.java,
                PLYEventProperties::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        return localConstructor.newInstance(
            name ?: throw Util.missingProperty("name", "name", reader),
            properties,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: EventApi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("properties")
        nullablePLYEventPropertiesAdapter.toJson(writer, value_.properties)
        writer.endObject()
    }
}
