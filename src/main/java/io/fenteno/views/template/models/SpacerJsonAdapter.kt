/*
 * Converts Spacer to and from JSON with Moshi and handles only the six properties inherited from
 * Component. fromJson collects values by key and skips unknown keys. It then creates a Spacer with
 * its no-argument constructor and overlays the read values on it. toJson writes the same six keys
 * in a fixed order.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState

class SpacerJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Spacer>() {

    /**
     * selectName returns positions in this list, and the when in fromJson matches on them, so the
     * two must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("on_tap",
            "expand_to_fill", "focusable", "type", "state", "styles")

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
            emptySet(), "action")

    /**
     * Serves both expand_to_fill and focusable.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "expandToFill")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "type")

    private val componentStateAdapter: JsonAdapter<ComponentState> =
            moshi.adapter(ComponentState::class.java, emptySet(), "state")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    Style::class.java), emptySet(), "styles")

    override fun fromJson(reader: JsonReader): Spacer {
        var action: Action? = null
        var expandToFill: Boolean? = null
        var focusable: Boolean? = null
        var type: String? = null
        var state: ComponentState? = null
        var styles: Map<String, Style>? = null
        // Set flags let an explicit JSON null overwrite the default held by a fresh Spacer, while
        // a missing key leaves that default untouched.
        var actionSet = false
        var expandToFillSet = false
        var focusableSet = false
        var stylesSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    actionSet = true
                }
                1 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    expandToFillSet = true
                }
                2 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    focusableSet = true
                }
                // A JSON null for type or state throws a JsonDataException naming the key and
                // reader path.
                3 -> {
                    type = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("type", "type", reader)
                }
                4 -> {
                    state = componentStateAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("state", "state", reader)
                }
                5 -> {
                    styles = nullableMapOfStringStyleAdapter.fromJson(reader)
                    stylesSet = true
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // No defaults mask is needed: Spacer's constructor takes no arguments, so every field is
        // assigned afterwards.
        val result = Spacer()
        result.action = if (actionSet) action else result.action
        result.expandToFill = if (expandToFillSet) expandToFill else result.expandToFill
        result.focusable = if (focusableSet) focusable else result.focusable
        // Example: a body without type leaves the local null, so result.type keeps whatever value
        // the Spacer was created with.
        result.type = type ?: result.type
        result.state = state ?: result.state
        result.styles = if (stylesSet) styles else result.styles
        return result
    }

    /**
     * Every key is written, even with a null value; the writer's serializeNulls setting decides
     * whether nulls appear in the output.
     */
    override fun toJson(writer: JsonWriter, value: Spacer?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("on_tap")
        nullableActionAdapter.toJson(writer, value.action)
        writer.name("expand_to_fill")
        nullableBooleanAdapter.toJson(writer, value.expandToFill)
        writer.name("focusable")
        nullableBooleanAdapter.toJson(writer, value.focusable)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("state")
        componentStateAdapter.toJson(writer, value.state)
        writer.name("styles")
        nullableMapOfStringStyleAdapter.toJson(writer, value.styles)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "Spacer" + ")"
    }
}
