/*
 * Converts Stack to and from JSON with Moshi: a components list plus the six properties inherited
 * from Component. fromJson gathers values by key and skips unknown ones. It then creates an empty
 * Stack and overlays each read value, so absent keys keep the Stack's own defaults. Child entries
 * are parsed by whatever adapter the Moshi instance supplies for Component. toJson writes all
 * seven keys in a fixed order.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import io.fenteno.ext.ComponentState

class StackJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Stack>() {

    /**
     * Order is significant: index 0 is components, and the rest match the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("components",
            "on_tap", "expand_to_fill", "focusable", "type",
            "state", "styles")

    /**
     * The list is typed nullable, its entries are not, as in FrameJsonAdapter and CarouselJsonAdapter,
     * so that the list fits ParentComponent.components.
     */
    private val nullableListOfComponentAdapter: JsonAdapter<List<Component>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Component::class.java),
                    emptySet(), "components")

    private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
            emptySet(), "action")

    /**
     * Shared by expand_to_fill and focusable.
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

    override fun fromJson(reader: JsonReader): Stack {
        var components: List<Component>? = null
        var action: Action? = null
        var expandToFill: Boolean? = null
        var focusable: Boolean? = null
        var type: String? = null
        var state: ComponentState? = null
        var styles: Map<String, Style>? = null
        // Each flag records that a key appeared, so an explicit null such as "components": null
        // replaces the default instead of being mistaken for a missing key.
        var componentsSet = false
        var actionSet = false
        var expandToFillSet = false
        var focusableSet = false
        var stylesSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    components = nullableListOfComponentAdapter.fromJson(reader)
                    componentsSet = true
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
                    // type and state reject JSON null with a JsonDataException, so they need no
                    // set flag.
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
        // Stack has only a no-argument constructor, so every read value is assigned after
        // creation.
        val result = Stack()
        // Example: {"components": []} sets componentsSet and gives an empty list; with no
        // components key at all, the Stack's initial value stays.
        result.components = if (componentsSet) components else result.components
        result.action = if (actionSet) action else result.action
        result.expandToFill = if (expandToFillSet) expandToFill else result.expandToFill
        result.focusable = if (focusableSet) focusable else result.focusable
        // Here null means the key was absent, because reading a null would already have thrown.
        result.type = type ?: result.type
        result.state = state ?: result.state
        result.styles = if (stylesSet) styles else result.styles
        return result
    }

    override fun toJson(writer: JsonWriter, value: Stack?) {
        // Null values are refused; wrapping the adapter with nullSafe() is the way to write a null
        // Stack.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // components is written first, matching the options table, although reading accepts the
        // keys in any order.
        writer.name("components")
        nullableListOfComponentAdapter.toJson(writer, value.components)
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
        return "GeneratedJsonAdapter(" + "Stack" + ")"
    }
}
