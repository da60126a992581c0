/*
 * Tracks the container views built for one presentation and keeps their selected state in step
 * with the chosen plan and presentation. Construction walks the root component tree once to count
 * the containers it expects, and addContainer measures registrations against that count to report
 * loading. Every query and update works on containersSetup, a fresh snapshot of registered
 * containers that report isSetup, plus their children. Selection marks matching containers
 * selected, then either resets the others or clears the previous id. restoreState empties the
 * stored ids so that the controller applies them again.
 */
package io.fenteno.views.template

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYPresentation
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The two selected ids are the current selection, and the apply methods compare against them to
 * skip repeated requests.
 */
internal data class PresentationProperties(val presentation: PLYPresentation,
                                           val containers: MutableList<ContainerView<*>> = mutableListOf(),
                                           var selectedPlanId: String? = null,
                                           var selectedPresentationId: String? = null) {

    /**
     * Expected container count, filled once by init and read by addContainer.
     */
    private var numberOfContainers = 0
    /**
     * Rebuilt on every access from a copy of containers, so a container that finishes setup later
     * shows up on the next read.
     */
    private val containersSetup: List<ContainerView<*>>
        get() { return containers.toList().filter { it.isSetup() } }

    init {
        countNumberOfContainers(component = presentation.root)
    }

    /**
     * Each ParentComponent counts as one, including a Carousel, whose children are not visited. A
     * Scroll counts as one plus whatever its single child adds, and other components add nothing.
     * For example, a stack holding two texts and a three-slide carousel counts 2.
     */
    private fun countNumberOfContainers(component: Component?) {
        if (component is ParentComponent) {
            numberOfContainers++
            if (component is Carousel) {
                // Children of carousels are not counted
                return
            }
            component.components().forEach {
                countNumberOfContainers(component = it)
            }
        }
        else if (component is Scroll) {
            numberOfContainers++
            countNumberOfContainers(component = component.child)
        }
    }

    /**
     * Matches by component equality against set-up containers and then against their children.
     */
    private fun hasComponent(component: Component?) : Boolean {
        if (component == null) return true // Consider no component is a valid component

        val container = containersSetup.firstOrNull { it.component == component }
        val child = containersSetup.flatMap { it.children }.firstOrNull { it.component == component }

        return container != null || child != null
    }

    /**
     * A purchase action with no planVendorId matches whatever plan is passed in, so default
     * purchase buttons turn selected for every plan.
     */
    private fun isPlanAction(component: Component, planVendorId: String?): Boolean {
        val action = component.action
        return action?.planVendorId == planVendorId
                || (action != null && action.type == ActionType.purchase && action.planVendorId == null) // Selected default plan
    }

    /**
     * With a null id, a component with no action also matches, because
     * action?.presentationVendorId is then null as well.
     */
    private fun isPresentationAction(component: Component, presentationVendorId: String?): Boolean {
        val action = component.action
        return action?.presentationVendorId == presentationVendorId
                || (action != null && action.type == ActionType.open_presentation && action.presentationVendorId == null) // Selected default presentation
    }

    /**
     * Uses plain id equality instead of isPlanAction, so default purchase containers that the new
     * plan just selected are left alone. State changes run on the calling thread.
     */
    private fun removeSelectedForPlan(planVendorId: String?) {
        val childContainers = containersSetup.flatMap { it.children }.filter { it.component.action?.planVendorId == planVendorId }
        val parentContainers = containersSetup.filter { it.component.action?.planVendorId == planVendorId }

        childContainers.forEach { it.updateState(ComponentState.normal) }
        parentContainers.forEach { it.updateState(ComponentState.normal) }
    }

    /**
     * Same filtering as the plan version, but the state changes are moved onto the main
     * dispatcher.
     */
    private suspend fun removeSelectedForPresentation(presentationVendorId: String?) {
        val childContainers = containersSetup.flatMap { it.children }.filter { it.component.action?.presentationVendorId == presentationVendorId }
        val parentContainers = containersSetup.filter { it.component.action?.presentationVendorId == presentationVendorId }

        withContext(Dispatchers.Main) {
            childContainers.forEach { it.updateState(ComponentState.normal) }
            parentContainers.forEach { it.updateState(ComponentState.normal) }
        }
    }

    /**
     * Duplicates are ignored. The notice fires only when the size exactly equals the rounded 90%
     * mark: with 15 expected containers, 13.5 rounds to 14, so it fires on the fourteenth add and
     * at no other count.
     */
    fun addContainer(containerView: ContainerView<*>) {
        if (!containers.contains(containerView)) {
            containers.add(containerView)

            // Notify loaded when 90% of containers are loaded
            if (containers.size == (numberOfContainers * 0.9).roundToInt()) {
                PLYViewController.onContainersLoaded()
            }
        }
    }

    /**
     * Forwards the constraint pass to set-up containers on the main dispatcher.
     */
    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Main) {
            containersSetup.forEach { it.applyDimensionsConstraints() }
        }
    }

    /**
     * The id is stored before any view changes, so a repeated call with the same plan returns at
     * the first check.
     */
    fun applySelectedForPlan(component: Component?, planVendorId: String, resetOthers: Boolean) {
        if (this.selectedPlanId == planVendorId) return // Already selected
        if (!hasComponent(component)) return
        val oldSelectedPlanId = this.selectedPlanId
        this.selectedPlanId = planVendorId

        PLYEvent.setSelectedPlan(planVendorId)

        // The reset covers only parent-level containers, and their children are not reset.
        val containers = if (resetOthers) containersSetup.filter { it.component.action?.planVendorId != planVendorId } else listOf()
        val carousels = containersSetup.filterIsInstance<CarouselView>()
        val childContainers = containersSetup.flatMap { it.children }.filter { isPlanAction(it.component, planVendorId) }
        val parentContainers = containersSetup.filter { isPlanAction(it.component, planVendorId) }

        // Reset runs before selection, so a default purchase container in both lists ends up
        // selected.
        containers.forEach { it.updateState(ComponentState.normal) }
        childContainers.forEach { it.updateState(ComponentState.selected) }
        parentContainers.forEach { it.updateState(ComponentState.selected) }
        // Carousels get the plan id as well, because their children are handled by the carousel
        // itself.
        carousels.forEach { it.selectedPlan(planVendorId) }

        // Without a full reset, only the previous plan's containers are cleared, not the default
        // purchase ones that the new plan selected. This runs after the new selection is applied.
        if (!resetOthers && oldSelectedPlanId != null) {
            removeSelectedForPlan(oldSelectedPlanId)
        }
    }

    /**
     * Follows the plan flow, except that it waits once for views that may not be set up yet and
     * runs the view updates on the main dispatcher.
     */
    suspend fun applySelectedForPresentation(component: Component?, selectedPresentationId: String?, resetOthers: Boolean) {
        if (this.selectedPresentationId == selectedPresentationId) return // Already selected
        if (!hasComponent(component)) return
        val oldSelectedPresentationId = this.selectedPresentationId
        this.selectedPresentationId = selectedPresentationId

        // This reset list is taken before any wait, so containers set up during the delay are not
        // reset.
        val containers = if (resetOthers) containersSetup.filter { it.component.action?.presentationVendorId != selectedPresentationId } else listOf()
        val carousels = containersSetup.filterIsInstance<CarouselView>()
        var childContainers = containersSetup.flatMap { it.children }.filter { isPresentationAction(it.component, selectedPresentationId) }
        var parentContainers = containersSetup.filter { isPresentationAction(it.component, selectedPresentationId) }

        if (childContainers.isEmpty() && parentContainers.isEmpty()) {
            // Nothing matches yet, so give the views a short time, then match again.
            delay(500) // Wait a bit when nothing matches yet
            childContainers = containersSetup.flatMap { it.children }.filter { isPresentationAction(it.component, selectedPresentationId) }
            parentContainers = containersSetup.filter { isPresentationAction(it.component, selectedPresentationId) }
        }
        // All four updates run in one main-thread block, in the same reset-then-select order as
        // the plan version.
        withContext(Dispatchers.Main) {
            containers.forEach { it.updateState(ComponentState.normal) }
            childContainers.forEach { it.updateState(ComponentState.selected) }
            parentContainers.forEach { it.updateState(ComponentState.selected) }
            carousels.forEach { it.selectedPresentation(selectedPresentationId) }
        }

        // Runs after the new selection, so containers for the old id end up normal.
        if (!resetOthers && oldSelectedPresentationId != null) {
            removeSelectedForPresentation(oldSelectedPresentationId)
        }
    }

    /**
     * Lifecycle calls reach set-up containers only, and unset ones are skipped.
     */
    fun onDestroy() {
        containersSetup.forEach { it.onDestroy() }
    }

    fun onDisplayed() {
        containersSetup.forEach { it.onDisplayed() }
    }

    fun onHidden() {
        containersSetup.forEach { it.onHidden() }
    }

    /**
     * Both selections go back through the controller with resetOthers true, so other containers
     * are reset. The first listener then restores its own state on the main thread.
     */
    suspend fun restoreState() {
        val plan = selectedPlanId
        selectedPlanId = null // Cleared so the plan gets applied again
        PLYViewController.applySelectedForPlan(null, plan, true)

        val presentation = selectedPresentationId
        selectedPresentationId = null // Cleared so the presentation gets applied again
        PLYViewController.applySelectedForPresentation(null, presentation, true)

        withContext(Dispatchers.Main) {
            PLYViewController.listeners.firstOrNull()?.restoreState()
        }
    }

    /**
     * Focuses the first set-up container with a non-select-presentation action, then does the same
     * among children. When both exist, the child request is made last.
     */
    fun setupFocus() {
        containersSetup
            .filter { it.component.action != null } // Containers with an action
            .firstOrNull { it.component.action?.type != ActionType.select_presentation } // Not select presentation actions
            ?.let { container ->
                // Set the focus on the parent container if the action is not select presentation
                container.componentView?.requestFocus()
            }

        containersSetup
            .flatMap { it.children } // Containers
            .filter { it.component.action != null } // Containers with an action
            .firstOrNull { it.component.action?.type != ActionType.select_presentation } // Not select presentation actions
            ?.let { container ->
                // Set the focus on the containers if the action is not select presentation
                container.componentView?.requestFocus()
            }
    }
}
