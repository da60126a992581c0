/*
 * Shows a component as an indeterminate ProgressBar. Each draw tints the spinner with the colour
 * of the current style.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.ProgressBar
import io.fenteno.views.parseColor
import io.fenteno.views.template.models.Loader

/**
 * A spinning progress indicator in its style's colour.
 */
class LoaderView(context: Context, component: Loader) : ChildView<Loader>(context, component) {

    override val view = ProgressBar(context)

    override fun draw() {
        super.draw()
        // parseColor is given Color.GRAY as its default for when the style's colour does not give
        // one.
        view.indeterminateTintList = ColorStateList.valueOf(parseColor(component.style().color, Color.GRAY))
    }
}
