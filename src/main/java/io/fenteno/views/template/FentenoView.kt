/*
 * Serves as the base of every template view. A subclass supplies view; getComponentView calls
 * setup once, which picks layout params from the parent's type, binds a tap to startAction and
 * draws. draw reads component.style(), which follows the component's state, so updateState records
 * the old state, changes it and redraws. startAction either passes a selection to
 * PLYViewController, or marks this view selected, records it in viewWithAction and hands the
 * action to processAction. onDestroy cancels the scope and ends any pending action.
 */
package io.fenteno.views.template

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.fenteno.common.isTV
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Style
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

/**
 * The view of a component: it draws the component's style for its state, and turns a tap into the
 * component's action. Its coroutines run on the main thread until onDestroy.
 */
abstract class FentenoView<T : Component>(open val context: Context, open val component: T) : CoroutineScope {

    /**
     * A SupervisorJob, so one failing coroutine does not cancel the others.
     */
    private val job = SupervisorJob()

    /**
     * Main.immediate runs a coroutine launched from a tap at once, without posting it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.immediate + job

    /**
     * Must be created before setup runs.
     */
    abstract val view: View

    val componentView: View
        get() = view

    /** The state the component had before its last change of state. */
    var previousState: ComponentState? = null

    /**
     * Set before any work, so a second or re-entrant call to setup returns at once.
     */
    internal var setupDone = false
        private set

    /** Sizes the view for [parent], wires its action and draws it; a second call does nothing. */
    open fun setup(parent: ViewGroup) {
        if (setupDone) return
        setupDone = true
        view.layoutParams = layoutParams(parent)
        // Only components with an action get a click listener.
        component.action?.let { action ->
            view.setOnClickListener { launch { startAction(action) } }
            // On a TV, a view needs focus to be reached with the remote; focusable false opts out,
            // and null counts as focusable.
            if (context.isTV() && component.focusable != false) {
                view.isFocusable = true
                view.isFocusableInTouchMode = true
            }
        }
        draw()
    }

    /**
     * Without a width in the style, the view wraps its content; subclasses may override.
     */
    protected open fun width(): Int =
        view.computeWidth(component.style().width, ViewGroup.LayoutParams.WRAP_CONTENT)

    protected open fun height(): Int =
        view.computeHeight(component.style().height, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Any parent other than a LinearLayout, such as a frame or a scroll, gets FrameLayout params.
     */
    private fun layoutParams(parent: ViewGroup): ViewGroup.LayoutParams {
        if (parent !is LinearLayout) return FrameLayout.LayoutParams(width(), height())
        // In a stack, a component that expands to fill, or a spacer without a size along the
        // stack, takes the room that is left.
        val vertical = parent.orientation == LinearLayout.VERTICAL
        val component = component
        // In a vertical stack, a Spacer with only a width set still expands, since it has no
        // height.
        val expands = component.expandToFill == true ||
            (component is Spacer && !(if (vertical) component.hasHeight() else component.hasWidth()))
        return LinearLayout.LayoutParams(width(), height()).apply {
            if (expands) {
                weight = 1f
                // A size of zero along the stack with weight 1 makes the view take only the space
                // left over.
                if (vertical) height = 0 else width = 0
            }
        }
    }

    /** Draws the style of the component's state: background, corners, border, alpha, padding. */
    open fun draw() {
        // The style of the current state, so this must run again after every change of state.
        val style = component.style()
        view.background = background(style)
        // No alpha means fully opaque, which undoes an earlier state's alpha.
        view.alpha = style.alpha ?: 1f
        // Padding is in dp, equal on all sides and start/end aware; without it, the view keeps
        // whatever padding it already had.
        style.padding?.px?.roundToInt()?.let { view.setPaddingRelative(it, it, it, it) }
    }

    private fun background(style: Style): GradientDrawable? {
        // With none of these set, a null background removes any earlier one.
        if (style.backgroundColor == null && style.backgroundGradient == null && style.borderColor == null &&
            style.cornerRadius == null) return null
        return GradientDrawable().apply {
            // Gradient colors that cannot be parsed become transparent.
            val gradient = style.backgroundGradient?.colors?.map { parseColor(it, Color.TRANSPARENT) }
            // A gradient of one color falls back to the solid background color.
            if (gradient != null && gradient.size > 1) {
                colors = gradient.toIntArray()
                // The angle is taken in 45° steps after floorMod brings it into 0–359: 90 gives
                // BOTTOM_TOP, −90 gives 270 and TOP_BOTTOM, and 44 still gives LEFT_RIGHT.
                orientation = when (Math.floorMod(style.backgroundGradient?.angle ?: 0, 360) / 45) {
                    1 -> GradientDrawable.Orientation.BL_TR
                    2 -> GradientDrawable.Orientation.BOTTOM_TOP
                    3 -> GradientDrawable.Orientation.BR_TL
                    4 -> GradientDrawable.Orientation.RIGHT_LEFT
                    5 -> GradientDrawable.Orientation.TR_BL
                    6 -> GradientDrawable.Orientation.TOP_BOTTOM
                    7 -> GradientDrawable.Orientation.TL_BR
                    else -> GradientDrawable.Orientation.LEFT_RIGHT
                }
            } else {
                // A transparent fill when there is no color, so corners or a border alone still
                // draw.
                setColor(parseColor(style.backgroundColor, Color.TRANSPARENT))
            }
            // The radius is in dp.
            cornerRadius = style.cornerRadius?.px ?: 0f
            // The border is 1 dp wide unless a width is set, and black if its color cannot be
            // parsed.
            style.borderColor?.let { setStroke((style.borderWidth ?: 1f).px.roundToInt(), parseColor(it, Color.BLACK)) }
        }
    }

    /**
     * The old state is saved before being overwritten, and draw runs after the change so it reads
     * the new state.
     */
    open fun updateState(state: ComponentState) {
        previousState = component.state
        component.state = state
        draw()
    }

    /**
     * Selections go to PLYViewController; the other actions go to processAction, the component
     * showing its selected state until the action ends.
     */
    suspend fun startAction(action: Action) {
        // Selections change only what is selected; they do not mark this view selected here.
        when (action.type) {
            ActionType.select_plan -> PLYViewController.applySelectedForPlan(component, action.planVendorId)
            ActionType.select_presentation ->
                PLYViewController.applySelectedForPresentation(component, action.presentationVendorId)
            else -> {
                // Records this view with its state before the change, so it can be put back
                // afterwards.
                PLYViewController.viewWithAction = this to component.state
                updateState(ComponentState.selected)
                // A purchase needs a plan; without one, the components are reset and processAction
                // is never called.
                val plan = if (action.type == ActionType.purchase) {
                    PLYViewController.getPlanToPurchase(action.planVendorId)
                        ?: return PLYViewController.resetToNormalState()
                } else null
                // Every other action type needs a PLYPresentationAction whose value equals its
                // name, or first throws NoSuchElementException.
                PLYViewController.processAction(
                    PLYPresentationAction.values().first { it.value == action.type.name },
                    PLYPresentationActionParameters(
                        url = action.url?.let { Uri.parse(it) },
                        plan = plan,
                        presentation = action.presentationVendorId
                    )
                )
            }
        }
    }

    /**
     * Hooks for subclasses; they do nothing here.
     */
    open fun onDisplayed() {}

    open fun onHidden() {}

    /**
     * Cancelling the SupervisorJob stops running actions, and any coroutine launched later is
     * cancelled at once.
     */
    open fun onDestroy() {
        cancel()
    }
}
