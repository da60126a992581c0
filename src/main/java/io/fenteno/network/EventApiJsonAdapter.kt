package io.fenteno.network

import i.m.a.f_2
import i.m.a.k_2
import i.m.a.q_2
import i.m.a.t_2
import i.m.a.x.c_2

import io.fenteno.models.PLYEventProperties

import java.lang.reflect.Constructor

internal class EventApiJsonAdapter(
    moshi: t_2
) : f_2<EventApi>() {
    private val options: k_2.a = k_2.a.a("name", "properties")

    private val stringAdapter: f_2<String> = moshi.f(String::class.java, emptySet(),
        "name")

    private val nullablePLYEventPropertiesAdapter: f_2<PLYEventProperties?> =
        moshi.f(PLYEventProperties::class.java, emptySet(), "properties")

    @Volatile
    private var constructorRef: Constructor<EventApi>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("EventApi").append(')')
    }

    override fun fromJson(reader: k_2): EventApi {
        var name: String? = null
        var properties: PLYEventProperties? = null
        // Starts with all bits set; clearing bit 1 records that "properties" was read.
        var mask0 = -1
        reader.b()
        while (reader.f()) {
            when (reader.z(options)) {
                -1 -> {
                    // Index -1 matches neither option; both calls are needed to move past that
                    // entry.
                    reader.H()
                    reader.K()
                }
                // An explicit null for name throws instead of being accepted.
                0 -> name = stringAdapter.fromJson(reader) ?: throw c_2.u("name", "name",
                    reader)
                1 -> {
                    properties = nullablePLYEventPropertiesAdapter.fromJson(reader)
                    // 0xfffffffd is -1 with bit 1 cleared, for example 0xffffffff becomes
                    // 0xfffffffd.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.d()
        // Equal only when properties appeared, so the plain constructor can be used with no
        // defaults to fill.
        if (mask0 == 0xfffffffd.toInt()) {
            return EventApi(
                name = name ?: throw c_2.l("name", "name", reader),
                properties = properties
            )
        }
        // Cached after the first lookup; concurrent first calls may each look it up, and the last
        // write is kept.
        val localConstructor: Constructor<EventApi> = this.constructorRef ?:
            EventApi::class.java.getDeclaredConstructor(
                String::class.java,
                PLYEventProperties::class.java,
                Int::class.javaPrimitiveType,
                c_2.c)
                .also { this.constructorRef = it }
        // The mask still has bit 1 set, so the constructor applies the default for properties.
        return localConstructor.newInstance(
            name ?: throw c_2.l("name", "name", reader),
            properties,
            mask0,
            null
        )
    }

    override fun toJson(writer: q_2, value_: EventApi?) {
        // This adapter rejects a null value itself.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.c()
        // Both keys are always written, in this order.
        writer.k("name")
        stringAdapter.toJson(writer, value_.name)
        writer.k("properties")
        nullablePLYEventPropertiesAdapter.toJson(writer, value_.properties)
        writer.g()
    }
}
