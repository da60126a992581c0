/*
 * Lays its component's children over each other in a FrameLayout. Setup builds the children and
 * then draws, so the alignment reaches the children just added.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import io.fenteno.views.template.models.ParentComponent

/**
 * A zstack: its components on top of each other, placed by its style's alignment.
 */
class FrameView<T : ParentComponent>(context: Context, component: T) : ContainerView<T>(context, component) {

    override val view = FrameLayout(context)

    override fun setup(parent: ViewGroup) {
        if (isSetup()) return
        super.setup(parent)
        addChildren(component.components(), view)
        // Calling draw here sets the gravity on the newly created children's layout params.
        draw()
    }

    override fun draw() {
        super.draw()
        val gravity = gravity(component.style())
        // The gravity is written into the existing params object. Children whose params are not
        // FrameLayout params are left unaligned, so requestLayout is needed to apply the change.
        children.forEach { (it.componentView.layoutParams as? FrameLayout.LayoutParams)?.gravity = gravity }
        view.requestLayout()
    }
}
