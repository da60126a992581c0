/*
 * Shows a carousel of child components as a horizontal RecyclerView that snaps to one page at a
 * time, with a page indicator beneath or over it. setup builds the pager and adapter. After the
 * first layout pass it fills the adapter list, wraps it for infinite mode, and lays out pager and
 * indicator with a ConstraintSet. Each bind creates a child view and registers it in children
 * through childCreated. A scroll listener maps each newly settled page to a component index, swaps
 * which child is displayed and updates selection and event data. An autoplay coroutine advances
 * pages on an interval, and selectedPlan and selectedPresentation scroll to the tile matching an
 * id.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.PagerIndicator
import io.fenteno.views.template.FentenoView
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYFrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CarouselView(
    override val context: Context,
    override val component: Carousel,
) : ContainerView<Carousel>(context, component) {

    /**
     * Root container for both the pager and the indicator; drawViewPager clones its constraints
     * and applies the edited set back to it.
     */
    override val view = PLYFrameLayout(context)

    /**
     * Adapter position last handled by the scroll listener; starting at -1 means the first settled
     * page is always processed.
     */
    private var lastPosition: Int = -1

    /**
     * Set by applySelectionOfChild; used to find the currently displayed child and to skip
     * redundant scrolls in selectedPlan and selectedPresentation.
     */
    private var selectedChild: Component? = null

    private val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

    private val snapHelper = PagerSnapHelper()

    /**
     * Created in setup, so onDestroy, selectComponent and adapterPosition must not run before
     * setup.
     */
    private lateinit var adapter: Adapter

    /**
     * Set to true by the rotation coroutine just before it scrolls, so the scroll listener can
     * skip the swipe event; the listener resets it to false after each settled page.
     */
    var isAutomaticRotation = false

    lateinit var viewPager: RecyclerView
        private set

    lateinit var  pagerIndicator: PagerIndicator
        private set

    /**
     * Current autoplay coroutine, kept so touch release, onHidden and onDestroy can cancel it.
     */
    private var rotationJob: Job? = null

    /**
     * The list can hold wrap-around copies, so it may be longer than the carousel's components;
     * containerWidth and space are set in setup's post callback before the first
     * notifyDataSetChanged.
     */
    class Adapter(
        private val carousel: Carousel,
        private val scope: CoroutineScope,
        val list: MutableList<Component> = ArrayList(),
        private val childCreated: (FentenoView<*>) -> Unit,
        private val childClicked: (Component) -> Unit
    ) :
            RecyclerView.Adapter<Holder>() {

        var containerWidth: Int = 0

        var space: Int = 0

        override fun getItemCount(): Int = list.size

        /**
         * isLast is judged against the adapter list, so in infinite mode the trailing copy gets
         * the end margin.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(
                list[position], position == list.lastIndex,
                containerWidth,
                space,
                scope, childCreated, childClicked
            )
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): Holder {
            // Holders start with an empty FrameLayout; bind replaces its content every time.
            val layout = FrameLayout(parent.context)
            return Holder(layout, carousel)
        }
    }

    class Holder(
        private val frameLayout: FrameLayout,
        private val carousel: Carousel,
    ) : RecyclerView.ViewHolder(
        frameLayout,
    ) {

        /**
         * Builds the child view for one tile, sizes and adds it, registers it with the carousel
         * and wires focus and click handling to the component's action.
         */
        fun bind(
            component: Component,
            isLast: Boolean,
            containerWidth: Int,
            space: Int,
            scope: CoroutineScope,
            childCreated: (FentenoView<*>) -> Unit,
            childClicked: (Component) -> Unit
        ) {
            val context = frameLayout.context

            // When no view can be built for the component, an empty LabelView takes its place so
            // the tile still has content.
            val componentView: FentenoView<*> =
                frameLayout.getComponentView(component)
                    ?: LabelView(context, Label())
            val childView = componentView.componentView

            // A non-positive tile width is taken relative to the container width
            val childWidth = if (carousel.tileWidth != null) {
                val width = childView.computeWidth(
                    carousel.tileWidth,
                )
                // For example, with containerWidth 1080 and a computed width of -120, the tile is
                // 960 wide; a computed 0 gives the full container width.
                if (width > 0) {
                    width
                } else {
                    containerWidth + width
                }
            } else {
                // -1, the value of MATCH_PARENT, is passed as the second argument when the tile
                // has no carousel-wide width.
                childView.computeWidth(
                    component.style().width, -1,
                )
            }

            val childHeight = childView.computeHeight(
                component.style().height, -1,
            )

            val params = RecyclerView.LayoutParams(childWidth, childHeight)
            // Every tile gets a leading margin but only the last one a trailing margin, so gaps
            // between tiles are not doubled.
            params.marginStart = px(space)
            params.marginEnd = if (isLast) px(space) else 0

            frameLayout.layoutParams = params
            // The holder is recycled, so the previous tile's view must be removed before the new
            // one is added.
            frameLayout.removeAllViews()
            frameLayout.addView(childView)

            // The child is registered with the carousel before its own setup runs.
            childCreated(componentView)

            childView.layoutParams = FrameLayout.LayoutParams(
                childWidth,
                childView.computeHeight(component.style().height, -1),
            )

            // Types not listed here get no setup call.
            when (componentView) {
                is StackView -> componentView.setup(
                    parent = frameLayout
                )
                is FrameView<*> -> componentView.setup(
                    parent = frameLayout
                )
                is LabelView -> componentView.setup(
                    parent = frameLayout
                )
                is ImageView -> componentView.setup(
                    parent = frameLayout
                )
                is LottieView -> componentView.setup(
                    parent = frameLayout
                )
                is VideoView -> componentView.setup(
                    parent = frameLayout
                )
            }

            val action = component.action

            // On TV, a tile with an action is focusable unless its component sets focusable to
            // false.
            if (getDeviceType(context) == "TV" && action != null && (component.focusable != false)) {
                childView.isFocusable = true
                childView.isFocusableInTouchMode = true

                (childView.parent as? ViewGroup)?.clipToPadding = false
                childView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && component.style().alpha != 0f) {
                        childView.animate()
                            .scaleX(1.05f).scaleY(1.05f).start()
                        childView.elevation = px(8).toFloat()
                    } else {
                        childView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .start()
                        childView.elevation = 0f

                    }
                    // Runs when the tile gains focus, not when focus leaves it.
                    if (hasFocus) scope.launch {
                        componentView.startAction(component.action!!)
                    }
                }
            }
            if (action != null) {
                childView.setOnClickListener {
                    // A fully transparent tile only resets its state: it neither runs its action
                    // nor scrolls to itself.
                    if(component.style().alpha == 0f) {
                        componentView.updateState(ComponentState.normal)
                        return@setOnClickListener
                    }
                    scope.launch {
                        componentView.startAction(action)
                    }
                    // Routes to selectComponent, which scrolls the pager to the clicked tile.
                    childClicked(component)
                }
            }
        }
    }

    /**
     * Pins the pager to the start, end and top of the root, with width 0 so it spans between the
     * constraints and MATCH_PARENT height. Its bottom depends on whether a page control is
     * configured. The indicator shares the pager's snap helper.
     */
    private fun drawViewPager(view: RecyclerView, carousel: Carousel) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this.view)
        constraintSet.apply {
            connect(
                view.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

            constrainWidth(view.id, 0)
            constrainHeight(view.id, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        pagerIndicator = PagerIndicator(
            context
        )
        pagerIndicator.id = View.generateViewId()
        pagerIndicator.setRecyclerView(view)
        // The page count uses the real components, not the adapter list with its wrap-around
        // copies.
        pagerIndicator.setPageCount(carousel.components().size)
        pagerIndicator.setSnapHelper(snapHelper)

        carousel.pageControl?.let {

            pagerIndicator.setSelectedColor(
                parseColor(
                    it.style().selectedColor,
                    Color.WHITE,
                )
            )
            pagerIndicator.setUnselectedColor(
                parseColor(
                    it.style().unSelectedColor,
                    Color.LTGRAY,
                )
            )
            displayPagerIndicator(constraintSet)
        } ?: run {
            constraintSet.connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }
        constraintSet.applyTo(this.view)
    }

    /**
     * With the "outside" position, the indicator sits 10 below the pager and the pager's bottom is
     * tied to the indicator's top, so the two stack vertically. Otherwise the pager reaches the
     * root's bottom and the indicator overlays it. In both cases the indicator is pinned 10 above
     * the root's bottom.
     */
    private fun displayPagerIndicator(constraintSet: ConstraintSet) {
        val outsideArea = component.pageControlPosition == "outside"
        if(outsideArea) {
            constraintSet.connect(
                pagerIndicator.id,
                ConstraintSet.TOP ,
                viewPager.id,
                ConstraintSet.BOTTOM,
                px(10),
            )
            constraintSet.connect(
                viewPager.id,
                ConstraintSet.BOTTOM,
                pagerIndicator.id,
                ConstraintSet.TOP,
            )
        }
        else {
            constraintSet.connect(viewPager.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }
        constraintSet.connect(pagerIndicator.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(pagerIndicator.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(
            pagerIndicator.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            px(10),
        )
        constraintSet.constrainWidth(pagerIndicator.id, ViewGroup.LayoutParams.MATCH_PARENT)
        constraintSet.constrainHeight(pagerIndicator.id, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The indicator is added here, but its constraints take effect only when drawViewPager
        // calls applyTo afterwards.
        view.addView(pagerIndicator)
    }

    /**
     * Adds the child to children unless an equal one is already there. Only the first registration
     * schedules the initial selection, after a 200 ms delay.
     */
    private fun onChildCreated(view: FentenoView<*>, carousel: Carousel) {
        if (!children.contains(view)) {
            children.add(view)
            if (children.size == 1) {
                launch {
                    delay(200)
                    applySelectionOfChild(carousel)
                }
            }
        }
    }

    /**
     * indexOf finds the first equal component; a component not in the carousel is ignored.
     */
    private fun selectComponent(component: Component) {
        val position = this.component.components().indexOf(component)
        if (position >= 0)
            viewPager.scrollToPosition(adapterPosition(position))
    }

    // With infinite, the adapter's list starts with a copy of the last component
    private fun adapterPosition(index: Int) = if (adapter.list.size > component.components().size) index + 1 else index

    /**
     * Replaces the shared carousel event data with a single entry whose index is 1-based, so
     * position 0 is reported as index 1.
     */
    private fun updateEvents(
        position: Int
    ) {
        PLYEvent.carousels.clear()
        PLYEvent.carousels.add(
            PLYEventPropertyCarousel(
                index = position + 1,
                count = component.components().size,
                autoplay = component.autoplay == true,
                1
            )
        )
    }

    /**
     * Treats the indicator's current item as a component index; an index out of range yields null,
     * which is passed on as the selected item.
     */
    suspend fun applySelectionOfChild(carousel: Carousel) {
        val item = carousel.components().getOrNull(pagerIndicator.currentItem)
        selectedChild = item
        PLYViewController.applySelectedForPresentation(
            item,
            item?.action?.presentationVendorId
        )
        PLYViewController.applySelectedForPlan(
            item,
            item?.action?.planVendorId
        )
    }

    /**
     * Applies the min and max bounds to the root after the base drawing.
     */
    override fun draw() {
        super.draw()
        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)
    }

    /**
     * Stops autoplay, detaches scroll listeners and empties the adapter so no tiles remain bound.
     */
    override fun onDestroy() {
        super.onDestroy()
        rotationJob?.cancel()
        rotationJob = null
        viewPager.clearOnScrollListeners()
        adapter.list.clear()
        adapter.notifyDataSetChanged()
    }

    override fun onDisplayed() {
        // Only the shown page is displayed.
        children.firstOrNull { it.component == selectedChild }?.onDisplayed()
    }

    /**
     * Only stops autoplay; onDisplayed in this class does not restart it, so it resumes only on a
     * touch release.
     */
    override fun onHidden() {
        super.onHidden()
        rotationJob?.cancel()
    }

    /**
     * Builds the pager and adapter at once but waits for the first layout pass before filling
     * them, because containerWidth needs the measured width.
     */
    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        viewPager = RecyclerView(context)

        viewPager.layoutManager = layoutManager
        viewPager.id = View.generateViewId()
        adapter = Adapter(component, this@CarouselView, childCreated = {
            onChildCreated(it, component)
        }, childClicked = { selectComponent(it) })

        snapHelper.attachToRecyclerView(viewPager)

        viewPager.adapter = adapter
        // The cache is sized to the component count so tiles scrolled off screen keep their views
        // instead of being rebound.
        viewPager.setItemViewCacheSize(component.components().size)

        view.addView(viewPager)
        view.layoutParams = ViewGroup.LayoutParams(view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT), view.computeHeight(component.style().height, ViewGroup.LayoutParams.WRAP_CONTENT))

        val infinite = component.infinite ?: false

        // Posted so that view.width holds the measured width when it is copied into the adapter.
        view.post {
            component.spaceBetweenTiles?.let {
                viewPager.clipChildren = false
                viewPager.clipToPadding = false
                adapter.space = it
            }
            adapter.containerWidth = view.width
            adapter.list.clear()
            adapter.list.addAll(component.components())
            // Infinite mode wraps the list with a copy of the last item in front and of the first item at the end
            if (infinite && component.components().size > 1) {
                adapter.list.add(0, component.components().last())
                adapter.list.add(component.components().first())
                // For components A, B, C the list becomes C, A, B, C, A, and position 1 shows the
                // real A.
                viewPager.scrollToPosition(1)
            }
            adapter.notifyDataSetChanged()
            drawViewPager(viewPager, component)
        }

        // Reports the first page before any scrolling happens.
        updateEvents(0)

        viewPager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Only a fully settled scroll counts as a page change.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return

                val view = snapHelper.findSnapView(layoutManager) ?: return
                val currentItem = layoutManager.getPosition(view)

                // A settle on the same position as before, such as a small drag that snaps back,
                // is ignored.
                if(currentItem == lastPosition) return

                // Taken from the previous selection before it changes; indexOfFirst returns -1
                // when nothing matches, so the index is then 0.
                val index = (children.indexOfFirst { it.component == selectedChild }) + 1
                // On a wrap-around copy, jump to the real item it stands for
                if (infinite) {
                    if (currentItem == 0) {
                        // With 3 components the list has 5 entries: settling on 0 jumps to 3, the
                        // real C, with indicator 2; settling on 4 jumps to 1 with indicator 0; any
                        // other position p gives indicator p - 1.
                        viewPager.scrollToPosition(adapter.list.lastIndex - 1)
                        pagerIndicator.currentItem = component.components().lastIndex
                    } else if (currentItem == adapter.list.lastIndex) {
                        viewPager.scrollToPosition(1)
                        pagerIndicator.currentItem = 0
                    } else {
                        pagerIndicator.currentItem = currentItem - 1
                    }
                }
                // Hides the old page's child and displays the one at the indicator's position in
                // children.
                children.firstOrNull { it.component == selectedChild }?.onHidden()
                children.getOrNull(pagerIndicator.currentItem)?.onDisplayed()

                launch {
                    applySelectionOfChild(component)
                }
                updateEvents(pagerIndicator.currentItem)

                if(!isAutomaticRotation)
                    PLYManager.newEvent(PLYEvent.CarouselSlideSwiped(index = index))

                isAutomaticRotation = false

                // Records the raw adapter position, not the position after a wrap-around jump.
                lastPosition = currentItem
            }
        })
        // Restarting on release makes autoplay wait a full interval after the user's last touch.
        // Returning false leaves the touch to the RecyclerView.
        viewPager.setOnTouchListener { _, event ->
            when(event.action) {
                MotionEvent.ACTION_UP -> {
                    if (component.autoplay == true) {
                        rotationJob?.cancel()
                        rotationJob = startRotation()
                    }
                }
            }
            return@setOnTouchListener false
        }

        if (component.autoplay == true)
            rotationJob = startRotation()
    }

    /**
     * Ignored on TV and when the selected tile already has this plan. Otherwise every tile with a
     * matching plan id starts a smooth scroll to its adapter position.
     */
    fun selectedPlan(
        planId: String
    ) {
        if (getDeviceType(context) == "TV") return
        if (selectedChild?.action?.planVendorId == planId) {
            return
        }
        component.components().forEachIndexed { index, component ->
            if (component.action?.planVendorId == planId) {
                viewPager.smoothScrollToPosition(adapterPosition(index))
            }
        }
    }

    /**
     * presentationId may be null: it then equals the id of any tile without an action or
     * presentation id, and the method returns early when the selected child, or selectedChild
     * itself, gives null.
     */
    fun selectedPresentation(
        presentationId: String?
    ) {
        if (getDeviceType(context) == "TV") return
        if (selectedChild?.action?.presentationVendorId == presentationId) {
            return
        }
        component.components().forEachIndexed { index, component ->
            if (component.action?.presentationVendorId == presentationId) {
                viewPager.smoothScrollToPosition(adapterPosition(index))
            }
        }
    }

    /**
     * Waits one interval (5000 ms by default), then moves one page per interval, jumping without
     * animation when it wraps to position 0. Without infinite mode it stops at the last page: with
     * 3 tiles it shows pages 0, 1 and 2, then ends.
     */
    private fun startRotation() = launch {
        val interval = component.interval ?: 5000L
        val infinite = component.infinite == true

        if (!isActive) return@launch

        delay(interval)

        do {
            val currentView = snapHelper.findSnapView(layoutManager) ?: return@launch
            val currentPosition = layoutManager.getPosition(currentView)

            // itemCount counts the adapter list, so in infinite mode the wrap-around copies are
            // visited too; the scroll listener then jumps from a copy to the real item.
            val nextPosition = if (currentPosition < layoutManager.itemCount - 1) {
                currentPosition + 1
            } else {
                0
            }

            if (!isActive) break

            if (nextPosition == 0 && !infinite) {
                break
            }

            // The loop runs on the main thread, which lays out the pager it reads; scrolling and
            // indicator updates go through the main dispatcher.
            withContext(Dispatchers.Main) {
                isAutomaticRotation = true
                if (nextPosition == 0) {
                    viewPager.scrollToPosition(nextPosition)
                    pagerIndicator.currentItem = 0
                } else {
                    viewPager.smoothScrollToPosition(nextPosition)
                }
            }

            if (!isActive) return@launch
            delay(interval)
        } while (true)

        // Reached only after a break; cancels this rotation coroutine itself.
        cancel()
    }
}
