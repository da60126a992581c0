/*
 * Robolectric tests that draw presentations without the paywall fragment. Each parses JSON with
 * PLYMoshiProvider and registers the result in PLYViewController as the current presentation. It
 * then builds the component tree with getComponentView into a FrameLayout in a plain Activity and
 * checks the texts, view types, container classes, selection states and carousel paging. Selection
 * is changed either by tapping a view or by calling applySelectedForPlan or
 * applySelectedForPresentation in a coroutine, with the looper idled or awaited afterwards.
 * startLibrary comes first in every test, because the placeholders are filled from the configured
 * plans.
 */
package io.fenteno

import android.app.Activity
import android.text.Layout
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYPresentation
import io.fenteno.network.PLYMoshiProvider
import io.fenteno.views.getComponentView
import io.fenteno.views.template.FentenoView
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.PresentationProperties
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.ContainerView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewsTest : StandInsTest() {

    /** Draws the presentation as PLYTemplateFragment.display does, in a new activity. */
    private fun show(json: String, content: FrameLayout = host()): FentenoView<*> {
        // Whenever a presentation is already current, it is drawn and the json argument is not
        // parsed. The delayed-selection test relies on this to draw the presentation it registered
        // earlier.
        val presentation = PLYViewController.current?.presentation ?: register(json)
        // Throws if the presentation has no root component.
        val root = content.getComponentView(presentation.root!!)!!
        content.addView(root.componentView)
        // The idle lets the views attach and apply their states before the test reads them.
        idle(300)
        return root
    }

    private fun host(): FrameLayout {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return FrameLayout(activity).also { activity.setContentView(it) }
    }

    private fun register(json: String): PLYPresentation {
        val presentation = PLYMoshiProvider.moshi.adapter(PLYPresentation::class.java).fromJson(json)!!
        // Registering under the presentation's id and making it current is what views() and the
        // selection calls look up.
        PLYViewController.presentations[presentation.id] = PresentationProperties(presentation = presentation)
        PLYViewController.currentPresentationId = presentation.id
        return presentation
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { group.getChildAt(it).all() }
    } ?: listOf())

    /**
     * Lists the TextView texts in tree order, so the expected lists follow the order of components
     * in the JSON.
     */
    private fun FentenoView<*>.texts() = componentView.all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Each container's direct children come first, then the container itself.
     */
    private fun views(): List<FentenoView<*>> = PLYViewController.current!!.containers.flatMap { it.children + it }

    @Test
    fun `a tree with every component type draws`() {
        startLibrary()
        val root = show(File(dataDir, "presentations/main.json").readText())
        val views = root.componentView.all()

        assertTrue(root.texts().containsAll(listOf("Go Premium", "$9.99/month", "$59.99/year", "1 week free", "Continue")))
        assertTrue(root.texts().contains("$5.00/month, save 50%"))
        listOf(RecyclerView::class, ProgressBar::class, LottieAnimationView::class, android.widget.ImageView::class,
            android.widget.VideoView::class, android.widget.ScrollView::class).forEach { type ->
            assertTrue("$type", views.any { type.isInstance(it) })
        }
        val containers = PLYViewController.current!!.containers
        // This is the order in which containers appear in current.containers for main.json,
        // matching that file's structure.
        assertEquals(listOf("StackView", "CarouselView", "StackView", "StackView", "StackView", "FrameView", "ScrollView", "StackView"),
            containers.map { it.javaClass.simpleName })
        assertTrue(containers.all { it.isSetup() })
    }

    @Test
    fun `a label fills its plan's placeholders, the rest with -, aligns a highlight right and skips one past its text`() {
        startLibrary()
        // The third label fills in the yearly plan, giving $5.00 a month for 12 months. The
        // highlight 8..12 on the last label lies past "$9.99", which has 5 characters.
        val root = show("""{"id":"p","root_component":{"type":"vstack","components":[
            {"type":"label","plan_vendor_id":"monthly","text":"{{AMOUNT}} per {{PERIOD}}, {{NOTHING}}"},
            {"type":"label","text":"{{PRICE}} &amp; more"},
            {"type":"label","plan_vendor_id":"yearly","text":"{{MONTHLY_AMOUNT}} a month for {{MONTHS_DURATION}} months",
             "highlights":[{"range":{"start":0,"end":5},"styles":{"normal":{"alignment":"right"}}}]},
            {"type":"label","plan_vendor_id":"monthly","text":"{{AMOUNT}}","highlights":[{"range":{"start":8,"end":12}}]}]}}""")

        // A highlight that starts past the filled-in text is skipped, the text still shows
        assertEquals(listOf("$9.99 per month, -", "- & more", "$5.00 a month for 12 months", "$9.99"), root.texts())
        // Index 2 is the third label, the one with the right-aligned highlight over 0..5.
        val highlighted = root.componentView.all().filterIsInstance<TextView>()[2].text as Spanned
        val alignment = highlighted.getSpans(0, highlighted.length, AlignmentSpan.Standard::class.java).single()
        // "right" becomes ALIGN_OPPOSITE, which is the right side in left-to-right text.
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, alignment.alignment)
    }

    @Test
    fun `tapping a plan selects every component of that plan and unselects the previous`() {
        startLibrary()
        show("""{"id":"p","root_component":{"type":"vstack","components":[
            {"type":"vstack","on_tap":{"type":"select_plan","plan_vendor_id":"monthly"},
             "styles":{"normal":{"background_color":"#FFFFFF"},"selected":{"background_color":"#FF0000"}},
             "components":[{"type":"label","text":"Monthly","styles":{"selected":{"color":"#FF0000"}}}]},
            {"type":"vstack","on_tap":{"type":"select_plan","plan_vendor_id":"yearly"},"components":[{"type":"label","text":"Yearly"}]},
            {"type":"label","text":"Best value","on_tap":{"type":"select_plan","plan_vendor_id":"yearly"}}]}}""")
        // Selects monthly first, so there is an earlier selection for the yearly tap to clear.
        GlobalScope.launch { PLYViewController.applySelectedForPlan(null, "monthly") }
        idle(200)
        fun state(text: String) = views().first { (it.component as? io.fenteno.views.template.models.Label)?.text == text }
            .component.state
        val monthlyCard = views().first { it.component.action?.planVendorId == "monthly" }
        assertEquals(ComponentState.selected, monthlyCard.component.state)
        assertEquals(ComponentState.selected, state("Monthly"))

        // Taps the yearly container rather than the "Best value" label, which also selects yearly.
        views().first { it is ContainerView<*> && it.component.action?.planVendorId == "yearly" }.componentView.performClick()
        idle(200)

        // The distinct states of every yearly component, followed by the Yearly label's state. The
        // list equals [selected, selected] only if all yearly components share the single state
        // selected.
        assertEquals(listOf(ComponentState.selected, ComponentState.selected),
            views().filter { it.component.action?.planVendorId == "yearly" }.map { it.component.state }.distinct() + state("Yearly"))
        assertEquals(ComponentState.normal, monthlyCard.component.state)
        assertEquals(ComponentState.normal, state("Monthly"))
        assertEquals("yearly", PLYViewController.current!!.selectedPlanId)
    }

    @Test
    fun `a presentation selected before its component is drawn is selected once it is`() {
        startLibrary()
        val json = """{"id":"p","root_component":{"type":"vstack","components":[
            {"type":"label","text":"Details","on_tap":{"type":"select_presentation","presentation_vendor_id":"details"}}]}}"""
        val content = host()
        register(json)
        // Selects the presentation before any view exists; the selection is recorded on the
        // current presentation.
        GlobalScope.launch { PLYViewController.applySelectedForPresentation(null, "details") }
        waitFor { PLYViewController.current!!.selectedPresentationId == "details" }

        // current is already set, so show draws the registered presentation into the same host.
        show(json, content)

        // The component is selected once it is drawn, and the test waits for that instead of
        // checking at once.
        waitFor { views().first { it.component.action != null }.component.state == ComponentState.selected }
    }

    /**
     * Three pages, an autoplay interval of 1000 ms and infinite paging. The last two pages select
     * plans, so the next test can move to a page by selecting its plan.
     */
    private val carousel = """{"id":"p","root_component":{"type":"carousel","autoplay":true,"interval":1000,"infinite":true,
        "page_control":{},"styles":{"normal":{"height":"100"}},"components":[
        {"type":"label","text":"One"},{"type":"label","text":"Two","on_tap":{"type":"select_plan","plan_vendor_id":"monthly"}},
        {"type":"label","text":"Three","on_tap":{"type":"select_plan","plan_vendor_id":"yearly"}}]}}"""

    @Test
    fun `an infinite carousel shows its pages, plays by itself and wraps around`() {
        startLibrary()
        val view = show(carousel) as CarouselView

        // Three pages give 5 adapter items: the infinite carousel holds two more items than it has
        // pages.
        assertEquals(5, view.viewPager.adapter!!.itemCount)
        assertEquals(0, view.pagerIndicator.currentItem)
        val pages = mutableListOf<Int>()
        waitFor {
            // Records a page only when it differs from the last one recorded, so the list grows
            // once per move. After three moves it reads 0, 1, 2, 0, which shows the wrap from the
            // last page back to the first.
            view.pagerIndicator.currentItem.let { if (pages.lastOrNull() != it) pages.add(it) }
            pages.size == 4
        }

        assertEquals(listOf(0, 1, 2, 0), pages)
    }

    @Test
    fun `selecting a plan shows its tile in an infinite carousel`() {
        startLibrary()
        // Autoplay is turned off so that only the plan selection moves the carousel.
        val view = show(carousel.replace("\"autoplay\":true", "\"autoplay\":false")) as CarouselView

        GlobalScope.launch { PLYViewController.applySelectedForPlan(null, "yearly") }

        // The yearly tile is the third page, index 2 on the indicator.
        waitFor { view.pagerIndicator.currentItem == 2 }
        // The recorded index is 3, one more than the indicator's page, which matches the extra
        // leading adapter item.
        assertEquals(3, PLYEvent.carousels.single().index)
    }
}
