/*
 * Sizes an empty View from the style's width or height, each falling back to the shared size
 * value.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.template.models.Spacer

/**
 * Empty room of its style's size; without one, it takes what its stack leaves.
 */
class SpacerView(context: Context, component: Spacer) : ChildView<Spacer>(context, component) {

    override val view = View(context)

    /**
     * Without a width or size, the default passed is 0. The height's default is WRAP_CONTENT, so
     * the two axes fall back differently.
     */
    override fun width(): Int = view.computeWidth(component.style().width ?: component.style().size, 0)

    override fun height(): Int =
        view.computeHeight(component.style().height ?: component.style().size, ViewGroup.LayoutParams.WRAP_CONTENT)
}
