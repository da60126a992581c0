/*
 * Base view for components that hold other components. addChildren builds a view for each child
 * component and adds it both to children and to the Android group. draw converts the style's
 * minimum and maximum sizes into pixel fields, which applyDimensionsConstraints later applies to
 * the laid out view. State updates go down only to children without their own action. Display,
 * hide and destroy events go only to children that are not containers.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import io.fenteno.ext.ComponentState
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.template.FentenoView
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Style

/**
 * The view of a component that holds others. Set up, it registers with PLYViewController, which
 * reports the presentation loaded once most of its containers have.
 */
abstract class ContainerView<T : Component>(context: Context, component: T) : FentenoView<T>(context, component) {

    /**
     * Holds every child view built so far, in component order. Each call to addChildren appends,
     * and nothing here removes entries.
     */
    val children: MutableList<FentenoView<*>> = mutableListOf()

    /**
     * These are null when the style sets no such bound. draw recomputes them, so a style change
     * between states updates them.
     */
    var componentMinWidth: Int? = null
    var componentMaxWidth: Int? = null
    var componentMinHeight: Int? = null
    var componentMaxHeight: Int? = null

    fun isSetup(): Boolean = setupDone

    override fun setup(parent: ViewGroup) {
        // The repeated check in subclasses matters: without it, a second setup call would return
        // here but the subclass would still add its children again.
        if (isSetup()) return
        super.setup(parent)
        PLYViewController.addContainer(this)
    }

    override fun draw() {
        super.draw()
        val style = component.style()
        componentMinWidth = style.minWidth?.let { view.computeWidth(it) }
        componentMaxWidth = style.maxWidth?.let { view.computeWidth(it) }
        componentMinHeight = style.minHeight?.let { view.computeHeight(it, ViewGroup.LayoutParams.WRAP_CONTENT) }
        componentMaxHeight = style.maxHeight?.let { view.computeHeight(it, ViewGroup.LayoutParams.WRAP_CONTENT) }
    }

    /** Makes the views of [components] in [group], which the container's view holds. */
    protected fun addChildren(components: List<Component>, group: ViewGroup) {
        components.forEach { component ->
            group.getComponentView(component)?.let {
                children.add(it)
                group.addView(it.componentView)
            }
        }
    }

    /** Its own and its children's components without an action of their own take the state. */
    override fun updateState(state: ComponentState) {
        super.updateState(state)
        // A child with its own action keeps its own state, so it stays distinct inside a container
        // whose state changes.
        children.filter { it.component.action == null }.forEach { it.updateState(state) }
    }

    // Handed on to the children; a child container gets these from PresentationProperties itself.
    override fun onDisplayed() {
        super.onDisplayed()
        children.filter { it !is ContainerView<*> }.forEach { it.onDisplayed() }
    }

    override fun onHidden() {
        super.onHidden()
        children.filter { it !is ContainerView<*> }.forEach { it.onHidden() }
    }

    override fun onDestroy() {
        super.onDestroy()
        children.filter { it !is ContainerView<*> }.forEach { it.onDestroy() }
    }

    fun updateLabels() {
        children.filterIsInstance<LabelView>().forEach { it.updateText() }
    }

    /** Applies the style's minimum and maximum sizes to the laid out view. */
    open fun applyDimensionsConstraints() {
        // The minimums always apply. The maximums only shrink the layout params when the current
        // laid out size already exceeds them, so before layout, when width and height are 0, they
        // change nothing. For example, a max width of 300 on a view laid out at 400 sets
        // params.width to 300.
        componentMinWidth?.let { view.minimumWidth = it }
        componentMinHeight?.let { view.minimumHeight = it }
        // Without layout params there is nothing to shrink, so the maximums are skipped. The
        // minimums above have already been applied.
        val params = view.layoutParams ?: return
        componentMaxWidth?.let { if (view.width > it) params.width = it }
        componentMaxHeight?.let { if (view.height > it) params.height = it }
        view.layoutParams = params
    }

    /** The gravity of the style's h_align and v_align, centred where they are unset. */
    protected fun gravity(style: Style): Int {
        val horizontal = when (style.hAlign) {
            "left", "leading" -> Gravity.START
            "right", "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        val vertical = when (style.vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        // For example, h_align "trailing" with no v_align gives END | CENTER_VERTICAL, and both
        // unset give CENTER.
        return horizontal or vertical
    }
}
