/*
 * Converts EventBody to and from a JSON object whose "event" key holds an EventApi, passing that
 * nested value to the adapter Moshi provides for EventApi. Unknown keys are skipped. Since event
 * has no default, the constructor is called directly, with no mask.
 */
package io.fenteno.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EventBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EventBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("event")

    private val eventApiAdapter: JsonAdapter<EventApi> = moshi.adapter(EventApi::class.java, emptySet(),
        "event")

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("EventBody").append(')')
    }

    override fun fromJson(reader: JsonReader): EventBody {
        var event: EventApi? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for event is rejected here, while a missing key is rejected after
                // the loop through missingProperty.
                0 -> event = eventApiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event",
                    "event", reader)
            }
        }
        reader.endObject()
        return EventBody(
            event = event ?: throw Util.missingProperty("event", "event", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EventBody?) {
        // Null can't be written; callers that need it wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("event")
        eventApiAdapter.toJson(writer, value_.event)
        writer.endObject()
    }
}
