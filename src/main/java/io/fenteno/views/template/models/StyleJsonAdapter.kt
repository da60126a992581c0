/*
 * Converts between JSON objects and Style by per-key dispatch that mirrors the @Json names on
 * Style. The options table fixes an index for each key. fromJson accepts keys in any order and
 * routes each one through one of five shared value adapters, built once from the Moshi instance.
 * It records which keys were present, and only after the object closes does it build a Style and
 * copy those values in. toJson goes the other way, emitting every key in the table's order, so the
 * options list, the when branches and the name calls must all change together when a property is
 * added or renamed.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * ```
 * class Style {
 *  var alignment: String? = null
 *  var alpha: Float? = null
 *  var backgroundColor: String? = null
 *  var backgroundGradient: BackgroundGradient? = null
 *  var borderColor: String? = null
 *  var borderGradient: BackgroundGradient? = null
 *  var borderWidth: Float? = null
 *  var color: String? = null
 *  var contentMode: String? = null
 *  var cornerRadius: Float? = null
 *  var font: Font? = null
 *  var hAlign: String? = null
 *  var height: String? = null
 *  var maxHeight: String? = null
 *  var maxWidth: String? = null
 *  var minHeight: String? = null
 *  var minWidth: String? = null
 *  var padding: Float? = null
 *  var proportion: Double? = null
 *  var selectedColor: String? = null
 *  var size: String? = null
 *  var strike: String? = null
 *  var thickness: Float? = null
 *  var unSelectedColor: String? = null
 *  var underline: String? = null
 *  var vAlign: String? = null
 *  var width: String? = null
 * }
 * ```
 */
class StyleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Style>() {
    /**
     * selectName returns a key's position in this list, so the when branches below depend on this
     * exact order: "h_align" is index 11 and lands in hAlign, and inserting a key before it would
     * shift it and every later key onto the wrong field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("alignment",
            "alpha", "background_color", "background_gradient", "border_color", "border_gradient",
            "border_width", "color", "content_mode", "corner_radius", "font", "h_align", "height",
            "max_height", "max_width", "min_height", "min_width", "padding", "proportion",
            "selected_color", "size", "strike", "thickness", "unselected_color", "underline", "v_align",
            "width")

    /**
     * The last argument names alignment, but this one instance is reused for every String?
     * property in both directions.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "alignment")

    /**
     * javaObjectType asks for the boxed java.lang.Float adapter, which can carry null; it is
     * shared by alpha, borderWidth, cornerRadius, padding and thickness.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> =
            moshi.adapter(Float::class.javaObjectType, emptySet(), "alpha")

    /**
     * Serves both background_gradient and border_gradient, since both properties have the
     * BackgroundGradient type.
     */
    private val nullableBackgroundGradientAdapter: JsonAdapter<BackgroundGradient?> =
            moshi.adapter(BackgroundGradient::class.java, emptySet(),
                    "backgroundGradient")

    private val nullableFontAdapter: JsonAdapter<Font?> =
            moshi.adapter(Font::class.java, emptySet(), "font")

    /**
     * Boxed Double adapter, used by proportion alone, the one Double property.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "proportion")

    /**
     * The capacity 27 is the exact length of "GeneratedJsonAdapter(Style)": 21 + 5 + 1 characters.
     */
    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Style").append(')') }

    /**
     * Expects the reader positioned at the start of an object; if the input has another shape or a
     * malformed value, the reader's exception propagates and no Style is returned.
     */
    override fun fromJson(reader: JsonReader): Style {
        // Each property gets a local value plus a Set flag, because a null value alone cannot tell
        // an explicit JSON null from an absent key; the flag records that the key appeared at all.
        var alignment: String? = null
        var alignmentSet = false
        var alpha: Float? = null
        var alphaSet = false
        var backgroundColor: String? = null
        var backgroundColorSet = false
        var backgroundGradient: BackgroundGradient? = null
        var backgroundGradientSet = false
        var borderColor: String? = null
        var borderColorSet = false
        var borderGradient: BackgroundGradient? = null
        var borderGradientSet = false
        var borderWidth: Float? = null
        var borderWidthSet = false
        var color: String? = null
        var colorSet = false
        var contentMode: String? = null
        var contentModeSet = false
        var cornerRadius: Float? = null
        var cornerRadiusSet = false
        var font: Font? = null
        var fontSet = false
        var hAlign: String? = null
        var hAlignSet = false
        var height: String? = null
        var heightSet = false
        var maxHeight: String? = null
        var maxHeightSet = false
        var maxWidth: String? = null
        var maxWidthSet = false
        var minHeight: String? = null
        var minHeightSet = false
        var minWidth: String? = null
        var minWidthSet = false
        var padding: Float? = null
        var paddingSet = false
        var proportion: Double? = null
        var proportionSet = false
        var selectedColor: String? = null
        var selectedColorSet = false
        var size: String? = null
        var sizeSet = false
        var strike: String? = null
        var strikeSet = false
        var thickness: Float? = null
        var thicknessSet = false
        var unSelectedColor: String? = null
        var unSelectedColorSet = false
        var underline: String? = null
        var underlineSet = false
        var vAlign: String? = null
        var vAlignSet = false
        var width: String? = null
        var widthSet = false
        reader.beginObject()
        // Keys may arrive in any order; a repeated key simply overwrites the earlier value, so the
        // last occurrence wins.
        while (reader.hasNext()) {
            // For {"alpha":0.5,"color":null,"extra":1}, alpha matches 1 and becomes 0.5, color
            // matches 7 and is set to null with colorSet true, and extra gets -1 and is skipped.
            when (reader.selectName(options)) {
                0 -> {
                    // Each branch must consume exactly one value through its adapter, leaving the
                    // reader at the next name for hasNext.
                    alignment = nullableStringAdapter.fromJson(reader)
                    alignmentSet = true
                }
                1 -> {
                    alpha = nullableFloatAdapter.fromJson(reader)
                    alphaSet = true
                }
                2 -> {
                    backgroundColor = nullableStringAdapter.fromJson(reader)
                    backgroundColorSet = true
                }
                3 -> {
                    backgroundGradient =
                            nullableBackgroundGradientAdapter.fromJson(reader)
                    backgroundGradientSet = true
                }
                4 -> {
                    borderColor = nullableStringAdapter.fromJson(reader)
                    borderColorSet = true
                }
                5 -> {
                    borderGradient =
                            nullableBackgroundGradientAdapter.fromJson(reader)
                    borderGradientSet = true
                }
                6 -> {
                    borderWidth = nullableFloatAdapter.fromJson(reader)
                    borderWidthSet = true
                }
                7 -> {
                    color = nullableStringAdapter.fromJson(reader)
                    colorSet = true
                }
                8 -> {
                    contentMode = nullableStringAdapter.fromJson(reader)
                    contentModeSet = true
                }
                9 -> {
                    cornerRadius = nullableFloatAdapter.fromJson(reader)
                    cornerRadiusSet = true
                }
                10 -> {
                    // font and the two gradient branches hand the whole nested value to their own
                    // adapters, which consume it from its opening to its closing brace.
                    font = nullableFontAdapter.fromJson(reader)
                    fontSet = true
                }
                11 -> {
                    hAlign = nullableStringAdapter.fromJson(reader)
                    hAlignSet = true
                }
                12 -> {
                    height = nullableStringAdapter.fromJson(reader)
                    heightSet = true
                }
                13 -> {
                    maxHeight = nullableStringAdapter.fromJson(reader)
                    maxHeightSet = true
                }
                14 -> {
                    maxWidth = nullableStringAdapter.fromJson(reader)
                    maxWidthSet = true
                }
                15 -> {
                    minHeight = nullableStringAdapter.fromJson(reader)
                    minHeightSet = true
                }
                16 -> {
                    minWidth = nullableStringAdapter.fromJson(reader)
                    minWidthSet = true
                }
                17 -> {
                    padding = nullableFloatAdapter.fromJson(reader)
                    paddingSet = true
                }
                18 -> {
                    proportion = nullableDoubleAdapter.fromJson(reader)
                    proportionSet = true
                }
                19 -> {
                    selectedColor = nullableStringAdapter.fromJson(reader)
                    selectedColorSet = true
                }
                20 -> {
                    size = nullableStringAdapter.fromJson(reader)
                    sizeSet = true
                }
                21 -> {
                    strike = nullableStringAdapter.fromJson(reader)
                    strikeSet = true
                }
                22 -> {
                    thickness = nullableFloatAdapter.fromJson(reader)
                    thicknessSet = true
                }
                23 -> {
                    unSelectedColor = nullableStringAdapter.fromJson(reader)
                    unSelectedColorSet = true
                }
                24 -> {
                    underline = nullableStringAdapter.fromJson(reader)
                    underlineSet = true
                }
                25 -> {
                    vAlign = nullableStringAdapter.fromJson(reader)
                    vAlignSet = true
                }
                26 -> {
                    width = nullableStringAdapter.fromJson(reader)
                    widthSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both calls are needed: skipName drops the unmatched name and skipValue drops
                    // its entire value, nested objects or arrays included, so unknown keys are
                    // ignored unless the reader is configured with failOnUnknown.
                    reader.skipValue()
                }
            }
        }
        // The object is closed before any Style exists, so a truncated object fails without
        // producing a partial result.
        reader.endObject()
        // The no-argument constructor supplies Style's own initializers, which the assignments
        // below keep for every key that was absent.
        val result = Style()
        // A present key overwrites even with null, and an absent key keeps result's current value.
        // Style initializes every property to null, so today both cases end as null, but a
        // non-null initializer added to Style would survive only when the key is missing.
        result.alignment = if (alignmentSet) alignment else result.alignment
        result.alpha = if (alphaSet) alpha else result.alpha
        result.backgroundColor = if (backgroundColorSet) backgroundColor else result.backgroundColor
        result.backgroundGradient = if (backgroundGradientSet) backgroundGradient
            else result.backgroundGradient
        result.borderColor = if (borderColorSet) borderColor else result.borderColor
        result.borderGradient = if (borderGradientSet) borderGradient
            else result.borderGradient
        result.borderWidth = if (borderWidthSet) borderWidth else result.borderWidth
        result.color = if (colorSet) color else result.color
        result.contentMode = if (contentModeSet) contentMode else result.contentMode
        result.cornerRadius = if (cornerRadiusSet) cornerRadius else result.cornerRadius
        result.font = if (fontSet) font else result.font
        result.hAlign = if (hAlignSet) hAlign else result.hAlign
        result.height = if (heightSet) height else result.height
        result.maxHeight = if (maxHeightSet) maxHeight else result.maxHeight
        result.maxWidth = if (maxWidthSet) maxWidth else result.maxWidth
        result.minHeight = if (minHeightSet) minHeight else result.minHeight
        result.minWidth = if (minWidthSet) minWidth else result.minWidth
        result.padding = if (paddingSet) padding else result.padding
        result.proportion = if (proportionSet) proportion else result.proportion
        result.selectedColor = if (selectedColorSet) selectedColor else result.selectedColor
        result.size = if (sizeSet) size else result.size
        result.strike = if (strikeSet) strike else result.strike
        result.thickness = if (thicknessSet) thickness else result.thickness
        result.unSelectedColor =
                if (unSelectedColorSet) unSelectedColor else result.unSelectedColor
        result.underline = if (underlineSet) underline else result.underline
        result.vAlign = if (vAlignSet) vAlign else result.vAlign
        result.width = if (widthSet) width else result.width
        return result
    }

    /**
     * A null Style is refused rather than written as JSON null; callers that need null output must
     * wrap the adapter with nullSafe(), as the message says.
     */
    override fun toJson(writer: JsonWriter, value_: Style?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All 27 keys are written each time, in the same order as options, whether or not the
        // property is set; null properties pass through their value adapters as null, and whether
        // those names appear in the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("alignment")
        // Names written here must match the options spellings exactly, or reading this output back
        // would send that value to the -1 branch and drop it.
        nullableStringAdapter.toJson(writer, value_.alignment)
        writer.name("alpha")
        nullableFloatAdapter.toJson(writer, value_.alpha)
        writer.name("background_color")
        nullableStringAdapter.toJson(writer, value_.backgroundColor)
        writer.name("background_gradient")
        nullableBackgroundGradientAdapter.toJson(writer, value_.backgroundGradient)
        writer.name("border_color")
        nullableStringAdapter.toJson(writer, value_.borderColor)
        writer.name("border_gradient")
        nullableBackgroundGradientAdapter.toJson(writer, value_.borderGradient)
        writer.name("border_width")
        nullableFloatAdapter.toJson(writer, value_.borderWidth)
        writer.name("color")
        nullableStringAdapter.toJson(writer, value_.color)
        writer.name("content_mode")
        nullableStringAdapter.toJson(writer, value_.contentMode)
        writer.name("corner_radius")
        nullableFloatAdapter.toJson(writer, value_.cornerRadius)
        writer.name("font")
        nullableFontAdapter.toJson(writer, value_.font)
        writer.name("h_align")
        nullableStringAdapter.toJson(writer, value_.hAlign)
        writer.name("height")
        nullableStringAdapter.toJson(writer, value_.height)
        writer.name("max_height")
        nullableStringAdapter.toJson(writer, value_.maxHeight)
        writer.name("max_width")
        nullableStringAdapter.toJson(writer, value_.maxWidth)
        writer.name("min_height")
        nullableStringAdapter.toJson(writer, value_.minHeight)
        writer.name("min_width")
        nullableStringAdapter.toJson(writer, value_.minWidth)
        writer.name("padding")
        nullableFloatAdapter.toJson(writer, value_.padding)
        writer.name("proportion")
        nullableDoubleAdapter.toJson(writer, value_.proportion)
        writer.name("selected_color")
        nullableStringAdapter.toJson(writer, value_.selectedColor)
        writer.name("size")
        nullableStringAdapter.toJson(writer, value_.size)
        writer.name("strike")
        nullableStringAdapter.toJson(writer, value_.strike)
        writer.name("thickness")
        nullableFloatAdapter.toJson(writer, value_.thickness)
        writer.name("unselected_color")
        nullableStringAdapter.toJson(writer, value_.unSelectedColor)
        writer.name("underline")
        nullableStringAdapter.toJson(writer, value_.underline)
        writer.name("v_align")
        nullableStringAdapter.toJson(writer, value_.vAlign)
        writer.name("width")
        nullableStringAdapter.toJson(writer, value_.width)
        writer.endObject()
    }
}
