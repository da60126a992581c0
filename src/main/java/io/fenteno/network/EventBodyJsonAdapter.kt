package io.fenteno.network

import i.m.a.f_2
import i.m.a.k_2
import i.m.a.q_2
import i.m.a.t_2
import i.m.a.x.c_2

internal class EventBodyJsonAdapter(
    moshi: t_2
) : f_2<EventBody>() {
    private val options: k_2.a = k_2.a.a("event")

    private val eventApiAdapter: f_2<EventApi> = moshi.f(EventApi::class.java, emptySet(),
        "event")

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("EventBody").append(')')
    }

    override fun fromJson(reader: k_2): EventBody {
        var event: EventApi? = null
        reader.b()
        while (reader.f()) {
            when (reader.z(options)) {
                -1 -> {
                    reader.H()
                    reader.K()
                }
                // An explicit null for event throws instead of being accepted.
                0 -> event = eventApiAdapter.fromJson(reader) ?: throw c_2.u("event",
                    "event", reader)
            }
        }
        reader.d()
        // event has no default, so a missing key throws here.
        return EventBody(
            event = event ?: throw c_2.l("event", "event", reader)
        )
    }

    override fun toJson(writer: q_2, value_: EventBody?) {
        // This adapter rejects a null value itself.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.c()
        writer.k("event")
        eventApiAdapter.toJson(writer, value_.event)
        writer.g()
    }
}
