/*
 * Holds the optional visual attributes of a single style as decoded from JSON: every property
 * starts as null and is filled only when its snake_case key, given by @Json, is present.
 * StyleJsonAdapter reads and writes exactly these 27 keys, and Styled keeps instances of this
 * class in a map keyed by state.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class Style {
    @Json(name = "alignment")
    open var alignment: String? = null

    @Json(name = "alpha")
    open var alpha: Float? = null

    @Json(name = "background_color")
    open var backgroundColor: String? = null

    @Json(name = "background_gradient")
    open var backgroundGradient: BackgroundGradient? = null

    @Json(name = "border_color")
    open var borderColor: String? = null

    @Json(name = "border_gradient")
    open var borderGradient: BackgroundGradient? = null

    @Json(name = "border_width")
    open var borderWidth: Float? = null

    @Json(name = "color")
    open var color: String? = null

    @Json(name = "content_mode")
    open var contentMode: String? = null

    @Json(name = "corner_radius")
    open var cornerRadius: Float? = null

    @Json(name = "font")
    open var font: Font? = null

    @Json(name = "h_align")
    open var hAlign: String? = null

    /**
     * Sizes and their min and max bounds are held as text, not numbers, whereas padding, border
     * width and corner radius are floats.
     */
    @Json(name = "height")
    open var height: String? = null

    @Json(name = "max_height")
    open var maxHeight: String? = null

    @Json(name = "max_width")
    open var maxWidth: String? = null

    @Json(name = "min_height")
    open var minHeight: String? = null

    @Json(name = "min_width")
    open var minWidth: String? = null

    @Json(name = "padding")
    open var padding: Float? = null

    @Json(name = "proportion")
    open var proportion: Double? = null

    @Json(name = "selected_color")
    open var selectedColor: String? = null

    @Json(name = "size")
    open var size: String? = null

    @Json(name = "strike")
    open var strike: String? = null

    @Json(name = "thickness")
    open var thickness: Float? = null

    @Json(name = "unselected_color")
    open var unSelectedColor: String? = null

    @Json(name = "underline")
    open var underline: String? = null

    @Json(name = "v_align")
    open var vAlign: String? = null

    @Json(name = "width")
    open var width: String? = null

}
