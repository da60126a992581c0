/*
 * Converts Separator to and from JSON objects with Moshi. fromJson reads keys in any order and
 * skips unknown ones. It then builds the Separator through its constructor and copies the
 * inherited Component properties onto it afterwards. The value adapters are resolved from the
 * Moshi instance once, when the adapter is created, and both directions reuse them.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState
import java.lang.reflect.Constructor

class SeparatorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Separator>() {

    /**
     * Order matters here: selectName returns a key's position in this list, and the when branches
     * in fromJson match on those numbers, so adding or reordering keys means changing both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("is_horizontal",
            "on_tap", "expand_to_fill", "focusable", "type",
            "state", "styles")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "isHorizontal")

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
            emptySet(), "action")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "type")

    private val componentStateAdapter: JsonAdapter<ComponentState> =
            moshi.adapter(ComponentState::class.java, emptySet(), "state")

    private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
            moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
                    Style::class.java), emptySet(), "styles")

    /**
     * Holds Kotlin's defaults constructor, looked up by reflection the first time an object lacks
     * is_horizontal and reused after that; volatile so a reference stored by one thread is seen by
     * others.
     */
    @Volatile
    private var constructorRef: Constructor<Separator>? = null

    override fun fromJson(reader: JsonReader): Separator {
        var isHorizontal: Boolean? = null
        var action: Action? = null
        var expandToFill: Boolean? = null
        var focusable: Boolean? = null
        var type: String? = null
        var state: ComponentState? = null
        var styles: Map<String, Style>? = null
        // Bit mask of defaultable constructor parameters: every bit starts set, meaning "use the
        // default", and bit 0 is cleared once is_horizontal is read, even when its value is null.
        var mask0 = -1
        // These flags let an explicit JSON null replace the instance's default, which a plain null
        // check could not tell apart from an absent key.
        var actionSet = false
        var expandToFillSet = false
        var focusableSet = false
        var stylesSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    isHorizontal = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0b1.inv()
                }
                1 -> {
                    action = nullableActionAdapter.fromJson(reader)
                    actionSet = true
                }
                2 -> {
                    expandToFill = nullableBooleanAdapter.fromJson(reader)
                    expandToFillSet = true
                }
                3 -> {
                    focusable = nullableBooleanAdapter.fromJson(reader)
                    focusableSet = true
                }
                4 -> {
                    // A JSON null for type throws a JsonDataException naming the key and reader
                    // path instead of being stored.
                    type = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("type", "type", reader)
                }
                5 -> {
                    state = componentStateAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("state", "state", reader)
                }
                6 -> {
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
        // All defaultable parameters were read: call the constructor directly, else use the defaults constructor
        val result = if (mask0 == 0xfffffffe.toInt()) {
            Separator(
                isHorizontal = isHorizontal
            )
        } else {
            val localConstructor = constructorRef ?: Separator::class.java.getDeclaredConstructor(
                    Boolean::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { constructorRef = it }
            // The trailing null fills the marker parameter, and mask0 tells the constructor which
            // leading parameters to replace with their defaults.
            localConstructor.newInstance(
                    isHorizontal,
                    mask0, null)
        }
        // Inherited properties are assigned after construction because the constructor takes only
        // isHorizontal; each keeps the instance's value when its key was absent.
        result.action = if (actionSet) action else result.action
        result.expandToFill = if (expandToFillSet) expandToFill else result.expandToFill
        result.focusable = if (focusableSet) focusable else result.focusable
        // type and state can be null here only when their keys were absent, since reading a null
        // throws, so the elvis keeps the instance default.
        result.type = type ?: result.type
        result.state = state ?: result.state
        result.styles = if (stylesSet) styles else result.styles
        return result
    }

    override fun toJson(writer: JsonWriter, value: Separator?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("is_horizontal")
        nullableBooleanAdapter.toJson(writer, value.isHorizontal)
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
        return "GeneratedJsonAdapter(" + "Separator" + ")"
    }
}
