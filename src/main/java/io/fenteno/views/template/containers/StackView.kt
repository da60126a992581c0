/*
 * Lays a stack component's children in a LinearLayout. The orientation comes from the type, and
 * the alignment comes from the style on every draw.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import io.fenteno.views.template.models.Stack

/**
 * An hstack or a vstack: its components in a row or a column.
 */
class StackView(context: Context, component: Stack) : ContainerView<Stack>(context, component) {

    override val view = LinearLayout(context).apply {
        // Only "hstack" is horizontal. "vstack" and any other type stack vertically.
        orientation = if (component.type == "hstack") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    }

    override fun setup(parent: ViewGroup) {
        if (isSetup()) return
        super.setup(parent)
        addChildren(component.components(), view)
    }

    override fun draw() {
        super.draw()
        // LinearLayout gravity positions the children as a group. It is recomputed each draw, so a
        // state's style applies.
        view.gravity = gravity(component.style())
    }
}
