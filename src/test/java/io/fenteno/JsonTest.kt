/*
 * Tests reading and writing JSON with the library's Moshi instance. They cover a full presentation
 * tree, a configuration with products, an event body, and the fallbacks for unknown types, unknown
 * enum values and explicit nulls.
 */
package io.fenteno

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYConfigurationResponse
import io.fenteno.models.PLYNonConsumable
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYPresentation
import io.fenteno.models.PLYPresentationResponse
import io.fenteno.network.EventApi
import io.fenteno.network.EventBody
import io.fenteno.network.PLYMoshiProvider
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Loader
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class JsonTest {
    private val moshi = PLYMoshiProvider.moshi

    /**
     * Flattens a component tree depth-first, root first. Scroll is handled separately because its
     * single child is not part of a ParentComponent's components list.
     */
    private fun Component.all(): List<Component> = listOf(this) + when (this) {
        is ParentComponent -> components().flatMap { it.all() }
        is Scroll -> child?.all().orEmpty()
        else -> listOf()
    }

    @Test
    fun `a presentation response reads with its tree of every component type, styles, actions and highlights`() {
        // The file holds a bare presentation, so it is wrapped in a "presentation" field to match
        // PLYPresentationResponse.
        val json = """{"presentation":${File(dataDir, "presentations/main.json").readText()}}"""
        val presentation = moshi.adapter(PLYPresentationResponse::class.java).fromJson(json)!!.presentation!!

        assertEquals("pres-main", presentation.id)
        assertEquals(true, presentation.isCloseButtonVisible)
        val tree = presentation.root!!.all()
        val types = listOf(Stack::class, Frame::class, Scroll::class, Carousel::class, Label::class, Image::class,
            Video::class, Lottie::class, Spacer::class, Separator::class, Loader::class)
        // The message is the type, so a failure names the component class missing from the tree.
        types.forEach { type -> assertTrue("$type", tree.any { type.isInstance(it) }) }
        assertEquals(setOf("vstack", "hstack"), tree.filterIsInstance<Stack>().map { it.type }.toSet())

        val yearly = tree.first { it.action?.planVendorId == "yearly" }
        assertEquals(ActionType.select_plan, yearly.action!!.type)
        // Switching the state to selected changes what style() returns, while defaultStyle() keeps
        // the normal background.
        yearly.state = ComponentState.selected
        assertEquals("#FFE0B2", yearly.style().backgroundColor)
        assertEquals("#FFFFFF", yearly.defaultStyle().backgroundColor)

        val carousel = tree.filterIsInstance<Carousel>().single()
        assertEquals(3000L, carousel.interval)
        assertEquals("#3E2723", carousel.pageControl!!.style().selectedColor)
        val highlight = tree.filterIsInstance<Label>().flatMap { it.highlights.orEmpty() }.single()
        assertEquals(5, highlight.range!!.end)
        assertEquals("https://example.com/terms", highlight.action!!.url)
        assertEquals(true, tree.filterIsInstance<Lottie>().single().repeat)
    }

    @Test
    fun `a configuration reads with its products and plans`() {
        val json = File(dataDir, "config.json").readText()
        val response = moshi.adapter(PLYConfigurationResponse::class.java).fromJson(json)!!

        assertEquals(PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION, response.configuration!!.policyDowngrade)
        val plans = response.products!!.single().plans
        assertEquals(listOf("monthly", "yearly"), plans.map { it.vendorId })
        assertEquals("premium.yearly", plans[1].storeProductId)
    }

    @Test
    fun `an event body writes its name and properties`() {
        val body = EventBody(EventApi(name = "PresentationViewed"))

        // Properties that are null are left out, so only the name is written.
        assertEquals("""{"event":{"name":"PresentationViewed"}}""",
            moshi.adapter(EventBody::class.java).toJson(body))
    }

    @Test
    fun `unknown types and enum values read as their fallbacks, nulls as null`() {
        // An unknown component type reads as a Spacer instead of failing.
        val component = moshi.adapter(Component::class.java)
            .fromJson("""{"type":"hologram","state":"glowing","on_tap":{"type":"teleport"}}""")
        assertTrue(component is Spacer)

        val label = moshi.adapter(Component::class.java)
            .fromJson("""{"type":"label","state":"glowing","focusable":null,"on_tap":{"type":"teleport"}}""") as Label
        // An unknown state reads as normal and an unknown action type as select_plan, while an
        // explicit null stays null.
        assertEquals(ComponentState.normal, label.state)
        assertEquals(ActionType.select_plan, label.action!!.type)
        assertNull(label.focusable)
        assertNull((moshi.adapter(Component::class.java).fromJson("""{"type":"loader","expand_to_fill":null}""") as Loader).expandToFill)

        val nonConsumable = moshi.adapter(PLYNonConsumable::class.java).fromJson("""{"store_type":"moon"}""")!!
        // An unknown store type reads as NONE, but an explicit null stays null rather than taking
        // the fallback.
        assertEquals(StoreType.NONE, nonConsumable.storeType)
        assertNull(moshi.adapter(PLYNonConsumable::class.java).fromJson("""{"store_type":null}""")!!.storeType)
        val presentation = moshi.adapter(PLYPresentation::class.java).fromJson("""{"id":"p","is_close_button_visible":null}""")!!
        assertNull(presentation.isCloseButtonVisible)
        // Writing leaves out null fields, so only the id appears.
        assertEquals("""{"id":"p"}""", moshi.adapter(PLYPresentation::class.java).toJson(presentation))
    }
}
