/*
 * Abstract base for template components, holding the JSON-mapped type, tap action, and fill and
 * focus flags shared by every subclass.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.Json

abstract class Component: Styled() {
    @Json(name = "type")
    var type = ""

    @Json(name = "on_tap")
    var action: Action? = null

    @Json(name = "expand_to_fill")
    var expandToFill: Boolean? = null

    @Json(name = "focusable")
    var focusable: Boolean? = null

    /**
     * Height counts as set when the style gives any one of height, size or thickness.
     */
    open fun hasHeight(): Boolean {
        return style().height != null || style().size != null || style().thickness != null
    }
    open fun hasWidth(): Boolean {
        return style().width != null
    }
}
