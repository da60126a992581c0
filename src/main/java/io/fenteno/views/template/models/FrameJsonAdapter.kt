/*
 * Converts Frame objects to and from JSON for Moshi. fromJson reads each known key through the
 * adapter for its value type and skips unknown keys. It then builds an empty Frame with the
 * no-argument constructor and copies over only the properties whose keys appeared, so absent keys
 * keep Frame's own defaults. toJson writes the same seven keys in the same order as the options
 * table.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import io.fenteno.ext.ComponentState

/**
 * GeneratedJsonAdapter for {@link Frame}.
 */
public class FrameJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Frame>() {
  /**
   * selectName returns positions in this list, and the when branches in fromJson must match them;
   * for example, "type" is 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("components", "on_tap",
      "expand_to_fill", "focusable", "type", "state", "styles")

  private val nullableListOfComponentAdapter: JsonAdapter<List<Component>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Component::class.java), emptySet(),
      "components")

  private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
      emptySet(), "action")

  /**
   * Serves both expand_to_fill and focusable, despite the expandToFill label.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "expandToFill")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val componentStateAdapter: JsonAdapter<ComponentState> =
      moshi.adapter(ComponentState::class.java, emptySet(), "state")

  private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Style::class.java),
      emptySet(), "styles")

  override fun toString(): String = "GeneratedJsonAdapter(Frame)"

  override fun fromJson(reader: JsonReader): Frame {
    var components: List<Component>? = null
    // Each flag records that its key was present, so a JSON null overrides a default instead of
    // being treated as missing.
    var componentsSet = false
    var action: Action? = null
    var actionSet = false
    var expandToFill: Boolean? = null
    var expandToFillSet = false
    var focusable: Boolean? = null
    var focusableSet = false
    var type: String? = null
    var state: ComponentState? = null
    var styles: Map<String, Style>? = null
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
        // type and state throw on an explicit JSON null, so a null local for either means only
        // that the key was absent.
        4 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        5 -> state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state",
            "state", reader)
        6 -> {
          styles = nullableMapOfStringStyleAdapter.fromJson(reader)
          stylesSet = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Frame takes no constructor parameters, so no bitmask or reflective constructor is needed;
    // every value is assigned after construction.
    val result = Frame()
    // A duplicate key leaves the last value read, since the loop simply overwrites the local.
    result.components = if (componentsSet) components else result.components
    result.action = if (actionSet) action else result.action
    result.expandToFill = if (expandToFillSet) expandToFill else result.expandToFill
    result.focusable = if (focusableSet) focusable else result.focusable
    // For example, {"type": "frame"} sets type, while state and every flagged property keep what
    // Frame() gave them.
    result.type = type ?: result.type
    result.state = state ?: result.state
    result.styles = if (stylesSet) styles else result.styles
    return result
  }

  /**
   * A null Frame throws; wrap this adapter with nullSafe to allow null.
   */
  override fun toJson(writer: JsonWriter, value_: Frame?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All seven keys are written even when their values are null. The writer's serializeNulls
    // setting decides whether those nulls are emitted.
    writer.beginObject()
    writer.name("components")
    nullableListOfComponentAdapter.toJson(writer, value_.components)
    writer.name("on_tap")
    nullableActionAdapter.toJson(writer, value_.action)
    writer.name("expand_to_fill")
    nullableBooleanAdapter.toJson(writer, value_.expandToFill)
    writer.name("focusable")
    nullableBooleanAdapter.toJson(writer, value_.focusable)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("state")
    componentStateAdapter.toJson(writer, value_.state)
    writer.name("styles")
    nullableMapOfStringStyleAdapter.toJson(writer, value_.styles)
    writer.endObject()
  }
}
