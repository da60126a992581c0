/*
 * Gives a component serialized with Moshi a default size of 12 by 12 when its base style sets no
 * size.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Loader : Component() {

    override fun defaultStyle(): Style {
        val style = super.defaultStyle()
        // Any single bound already set, such as maxHeight alone, skips both defaults.
        if (style.width == null && style.maxWidth == null && style.height == null && style.maxHeight == null) {
            style.width = "12"
            style.height = "12"
        }
        return style
    }
}
