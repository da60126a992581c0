/*
 * Converts Carousel objects to and from JSON for Moshi. Each key is matched against a fixed
 * options table, and its value goes to a per-type adapter taken from the Moshi instance at
 * construction. Reading collects every field into locals, then builds the Carousel. Its eight
 * constructor values go through the primary constructor when all were present, and otherwise
 * through a reflective constructor that takes a bitmask of the absent ones. After that, the
 * inherited component properties are assigned only if their keys appeared. Writing emits every
 * property under the same names, in options-table order.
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

/**
 * GeneratedJsonAdapter for {@link Carousel}.
 */
public class CarouselJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Carousel>() {
  /**
   * selectName returns the position in this list, and the when branches in fromJson depend on that
   * order. Inserting or reordering a name shifts every later branch; for example, "components"
   * must stay at 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("page_control",
      "space_between_tiles", "bounces", "page_control_position", "tile_width", "autoplay",
      "interval", "infinite", "components", "on_tap", "expand_to_fill", "focusable", "type", "state",
      "styles")

  private val nullablePageControlAdapter: JsonAdapter<PageControl?> =
      moshi.adapter(PageControl::class.java, emptySet(), "pageControl")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "spaceBetweenTiles")

  /**
   * Shared by bounces, autoplay, infinite, expand_to_fill and focusable. The trailing string only
   * labels the lookup and does not tie the adapter to one property.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "bounces")

  /**
   * Reused for both page_control_position and tile_width.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "pageControlPosition")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "interval")

  private val nullableListOfComponentAdapter: JsonAdapter<List<Component>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Component::class.java), emptySet(),
      "components")

  private val nullableActionAdapter: JsonAdapter<Action?> = moshi.adapter(Action::class.java,
      emptySet(), "action")

  /**
   * Non-null adapter. A JSON null for type, or for state below, is rejected in fromJson through
   * Util.unexpectedNull instead of being stored.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val componentStateAdapter: JsonAdapter<ComponentState> =
      moshi.adapter(ComponentState::class.java, emptySet(), "state")

  private val nullableMapOfStringStyleAdapter: JsonAdapter<Map<String, Style>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Style::class.java),
      emptySet(), "styles")

  @Volatile
  private var constructorRef: Constructor<Carousel>? = null

  override fun toString(): String = "GeneratedJsonAdapter(Carousel)"

  override fun fromJson(reader: JsonReader): Carousel {
    var pageControl: PageControl? = null
    var spaceBetweenTiles: Int? = null
    var bounces: Boolean? = null
    var pageControlPosition: String? = null
    var tileWidth: String? = null
    var autoplay: Boolean? = null
    var interval: Long? = null
    var infinite: Boolean? = null
    var components: List<Component>? = null
    // Set flags tell a missing key apart from one holding JSON null. An explicit null then
    // overwrites the inherited default, while a missing key keeps it.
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
    // One cleared bit per constructor parameter read from the JSON.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      // A duplicate key overwrites the earlier value. An unknown key returns -1 and is skipped
      // together with its value.
      when (reader.selectName(options)) {
        0 -> {
          pageControl = nullablePageControlAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          spaceBetweenTiles = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          bounces = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          pageControlPosition = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          tileWidth = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          autoplay = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          interval = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          infinite = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          components = nullableListOfComponentAdapter.fromJson(reader)
          componentsSet = true
        }
        9 -> {
          action = nullableActionAdapter.fromJson(reader)
          actionSet = true
        }
        10 -> {
          expandToFill = nullableBooleanAdapter.fromJson(reader)
          expandToFillSet = true
        }
        11 -> {
          focusable = nullableBooleanAdapter.fromJson(reader)
          focusableSet = true
        }
        // A missing type key leaves the local null, which is allowed; only an explicit JSON null
        // throws.
        12 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        13 -> state = componentStateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state",
            "state", reader)
        14 -> {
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

    val result: Carousel
    // All constructor parameters present: call it directly; otherwise go through the
    // synthetic constructor so the missing ones get their default values.
    if (mask0 == 0xffffff00.toInt()) {
      // Reached when bits 0x1 through 0x80 are all cleared, meaning all eight constructor keys
      // appeared, even if some of them held null.
      result = Carousel(
          pageControl = pageControl,
          spaceBetweenTiles = spaceBetweenTiles,
          bounces = bounces,
          pageControlPosition = pageControlPosition,
          tileWidth = tileWidth,
          autoplay = autoplay,
          interval = interval,
          infinite = infinite
      )
    } else {
      // The parameter list must mirror Carousel's eight constructor values followed by a primitive
      // int mask and the marker type. If the class changes, the lookup fails at runtime.
      val localConstructor: Constructor<Carousel> = this.constructorRef
          ?: Carousel::class.java.getDeclaredConstructor(PageControl::class.java,
              Int::class.javaObjectType, Boolean::class.javaObjectType, String::class.java,
              String::class.java, Boolean::class.javaObjectType, Long::class.javaObjectType,
              Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // For example, JSON with only bounces and interval leaves mask0 = 0xffffffbb. The still-set
      // bits 0x1, 0x2, 0x8, 0x10, 0x20 and 0x80 make the constructor use defaults for those six
      // parameters and take the passed values for the other two.
      result = localConstructor.newInstance(
          pageControl,
          spaceBetweenTiles,
          bounces,
          pageControlPosition,
          tileWidth,
          autoplay,
          interval,
          infinite,
          mask0,
          null
      )
    }
    // Inherited properties are not constructor parameters, so they are assigned here. Each one
    // keeps the value the constructor left unless its key was read.
    result.components = if (componentsSet) components else result.components
    result.action = if (actionSet) action else result.action
    result.expandToFill = if (expandToFillSet) expandToFill else result.expandToFill
    result.focusable = if (focusableSet) focusable else result.focusable
    // type and state have no set flag, because a null local can only mean the key was absent; the
    // Elvis keeps the existing value.
    result.type = type ?: result.type
    result.state = state ?: result.state
    result.styles = if (stylesSet) styles else result.styles
    return result
  }

  /**
   * A null Carousel is refused; callers that need null output must use a null-safe wrapper of this
   * adapter.
   */
  override fun toJson(writer: JsonWriter, value_: Carousel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written, including nulls. The writer's serializeNulls setting decides
    // whether a null name/value pair reaches the output.
    writer.beginObject()
    writer.name("page_control")
    nullablePageControlAdapter.toJson(writer, value_.pageControl)
    writer.name("space_between_tiles")
    nullableIntAdapter.toJson(writer, value_.spaceBetweenTiles)
    writer.name("bounces")
    nullableBooleanAdapter.toJson(writer, value_.bounces)
    writer.name("page_control_position")
    nullableStringAdapter.toJson(writer, value_.pageControlPosition)
    writer.name("tile_width")
    nullableStringAdapter.toJson(writer, value_.tileWidth)
    writer.name("autoplay")
    nullableBooleanAdapter.toJson(writer, value_.autoplay)
    writer.name("interval")
    nullableLongAdapter.toJson(writer, value_.interval)
    writer.name("infinite")
    nullableBooleanAdapter.toJson(writer, value_.infinite)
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
