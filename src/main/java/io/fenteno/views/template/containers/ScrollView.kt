/*
 * Puts the single child of a scroll component inside an Android ScrollView.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.ViewGroup
import io.fenteno.views.template.models.Scroll

/**
 * Scrolls its component's child vertically.
 */
class ScrollView(context: Context, component: Scroll) : ContainerView<Scroll>(context, component) {

    /**
     * isFillViewport stretches a shorter child to at least the viewport's height.
     */
    override val view = android.widget.ScrollView(context).apply { isFillViewport = true }

    override fun setup(parent: ViewGroup) {
        if (isSetup()) return
        super.setup(parent)
        // A null child gives an empty list, so the scroll view stays empty.
        addChildren(listOfNotNull(component.child), view)
    }
}
