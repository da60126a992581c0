/*
 * Draws a line as a plain View. A horizontal line spans its parent's width and is thickness pixels
 * tall, and a vertical one swaps the two. It is coloured from the style unless a background colour
 * is set.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.models.Separator
import kotlin.math.roundToInt

/**
 * A line of its style's thickness and colour, horizontal unless is_horizontal is false.
 */
class SeparatorView(context: Context, component: Separator) : ChildView<Separator>(context, component) {

    override val view = View(context)

    private val thickness: Int
        get() = (component.style().thickness ?: 1f).px.roundToInt().coerceAtLeast(1)

    override fun width(): Int =
        if (component.isHorizontal != false) ViewGroup.LayoutParams.MATCH_PARENT else thickness

    override fun height(): Int =
        if (component.isHorizontal != false) thickness else ViewGroup.LayoutParams.MATCH_PARENT

    override fun draw() {
        super.draw()
        // When the style has a background colour, this step is skipped. Otherwise the line takes
        // the style's color, with Color.LTGRAY as the default given to parseColor.
        if (component.style().backgroundColor == null) {
            view.setBackgroundColor(parseColor(component.style().color, Color.LTGRAY))
        }
    }
}
