/*
 * Base view for components without children. After the common setup, a component with an action on
 * a TV device gets a focus listener that scales the view up while it is focused.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.ViewGroup
import io.fenteno.common.isTV
import io.fenteno.views.template.FentenoView
import io.fenteno.views.template.models.Component

/**
 * The view of a component that holds no other.
 */
abstract class ChildView<T : Component>(context: Context, component: T) : FentenoView<T>(context, component) {

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // The scaling is added only on TV devices and only for components that have an action.
        if (context.isTV() && component.action != null) handleFocusForTv(component)
    }

    /** On a TV, the focused view grows a little, unless it is fully transparent. */
    fun handleFocusForTv(component: Component) {
        componentView.setOnFocusChangeListener { view, hasFocus ->
            val scale = if (hasFocus && component.style().alpha != 0f) 1.05f else 1f
            view.animate().scaleX(scale).scaleY(scale).start()
        }
    }
}
