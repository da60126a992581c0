/*
 * Robolectric tests that place the fragment from Fenteno.presentationFragment into a bare
 * FragmentActivity, then drive it with taps, focus changes, alert buttons and looper idling. They
 * check what the host's onResult and onLoaded callbacks receive, which views are shown, and which
 * events and receipts the local API server recorded. A test calls startLibrary before showMain or
 * show, unless it is testing the unconfigured case. showMain then blocks until onLoaded has
 * reported either way. View lookups walk the decor view tree and match on displayed text, so they
 * depend on the presentation files under the data folder.
 */
package io.fenteno

import android.app.AlertDialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.fenteno.ext.ComponentState
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.fenteno_flutter.PLYSubscriptionsActivity
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.template.PLYViewController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PaywallTest : StandInsTest() {

    /**
     * Every pair that onResult reports, in order. Tests compare it whole, so a single close or
     * purchase must add exactly one entry.
     */
    private val results = mutableListOf<Pair<PLYProductViewResult, PLYPlan?>>()
    /**
     * Stays null until onLoaded fires. Callers wait for it to become non-null, so it must be reset
     * to null before a second paywall is shown in the same test.
     */
    private var loaded: Boolean? = null
    /**
     * Set by the latest show. views(), text() and the started-intent checks look only in this
     * host, so after a second show the earlier host is no longer searched.
     */
    private lateinit var activity: FragmentActivity
    /**
     * Every host built by show, kept so closeHosts can destroy it. Hosts made by activity() are
     * not added.
     */
    private val hosts = mutableListOf<ActivityController<FragmentActivity>>()

    /** Shows the paywall in a host activity without an action bar, as a host does. */
    private fun show(fragment: Fragment?) {
        // The controller is built before setup() because the theme has to be set before the
        // activity is created. setup() then runs it through create, start and resume.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        activity = controller.setup().get()
        hosts.add(controller)
        // commitNow attaches the fragment synchronously, so its view exists when show returns. The
        // paywall content still loads afterwards, so callers wait on onLoaded.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment!!).commitNow()
    }

    /**
     * The default placement is the one whose presentation has the vendor id "main", which the
     * first test reads back from the PresentationViewed event.
     */
    private fun showMain(placement: String = "onboarding") {
        show(Fenteno.presentationFragment(placementVendorId = placement,
            onResult = { result, plan -> results.add(result to plan) }, onLoaded = { loaded = it }))
        // This returns as soon as onLoaded reports, whether true or false. The idle that follows
        // lets the main looper finish laying out what was posted after that report.
        waitFor { loaded != null }
        idle(100)
    }

    /** Paywalls left open would go on following the purchase state in the next test. */
    @After
    fun closeHosts() {
        // JUnit 4 runs a subclass's @After methods before the superclass's, so these hosts are
        // destroyed before stopStandIns closes the server.
        hosts.forEach { it.pause().stop().destroy() }
    }

    /**
     * Pre-order depth-first list of the view and all its descendants. For example, a frame holding
     * a text and a row of two buttons gives [frame, text, row, button1, button2].
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { group.getChildAt(it).all() }
    } ?: listOf())

    private fun views() = activity.window.decorView.all()

    /**
     * Takes the last match in tree order and ignores visibility, so when a presentation on top
     * repeats a label, the one added later wins. Throws NoSuchElementException when no view has
     * the text.
     */
    private fun text(text: String) = views().filterIsInstance<TextView>().last { it.text.toString() == text }

    /**
     * Only shown views count, so the texts of a paywall covered by a nested one are left out.
     */
    private fun texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * Each open presentation adds one close button, which is why the nested test expects exactly
     * one again once the top paywall has closed.
     */
    private fun closeButtons() = views().filter { it.id == R.id.buttonCloseTemplate }.map { it as ImageView }

    /**
     * Returns the component of the first container whose action names the plan. Throws if no
     * controller is current or no container matches.
     */
    private fun component(vendorId: String) = PLYViewController.current!!.containers
        .first { it.component.action?.planVendorId == vendorId }.component

    private fun okAlert() {
        // Throws if no dialog has been shown. The idle gives the paywall time to act on the tap,
        // for example to report its result or to close.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(200)
    }

    @Test
    fun `the paywall shows with prices, the default plan selected and the close button`() {
        startLibrary()
        showMain()

        assertEquals(true, loaded)
        assertTrue(texts().containsAll(listOf("Go Premium", "$9.99/month", "$59.99/year", "$5.00/month, save 50%")))
        assertEquals(ComponentState.selected, component("yearly").state)
        assertEquals(ComponentState.normal, component("monthly").state)
        assertEquals(View.VISIBLE, closeButtons().single().visibility)
        assertEquals(View.VISIBLE, views().first { it.id == R.id.content }.visibility)
        assertEquals(View.GONE, views().first { it.id == R.id.contentLoadingProgress }.visibility)
        // PresentationViewed is posted from another thread, so the test waits for it to appear
        // instead of reading the list at once.
        waitFor { server.events.any { it["name"] == "PresentationViewed" } }
        val viewed = server.events.first { it["name"] == "PresentationViewed" }["properties"] as Map<*, *>
        assertEquals("main", viewed["displayed_presentation"])
        assertEquals("onboarding", viewed["placement_vendor_id"])
    }

    @Test
    fun `a template from the assets shows without the API`() {
        startLibrary()
        // This loads a template from the app's assets by file name, with no placement and no
        // onResult. It needs only the library started, not the presentation endpoint.
        show(Fenteno.presentationFragment(template = "details.json", onLoaded = { loaded = it }))
        waitFor { loaded != null }

        assertEquals(true, loaded)
        assertTrue(texts().contains("No ads, offline mode, every theme, for $59.99/year"))
    }

    @Test
    fun `closing calls the host's callback once with CANCELLED`() {
        startLibrary()
        showMain()

        closeButtons().single().performClick()
        idle(200)

        // Exactly one CANCELLED with no plan; a second callback from the same close would make
        // this list longer.
        assertEquals(listOf(PLYProductViewResult.CANCELLED to null), results)
        assertTrue(PLYViewController.presentations.isEmpty())
    }

    @Test
    fun `a paywall that can't load (no key, no presentation, a template that isn't one) alerts, reports not loaded and closes`() {
        // Without startLibrary there is no API key, so the first case is the "API Key not set"
        // alert.
        showMain()
        assertEquals(false, loaded)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("API Key not set"))
        okAlert()
        assertEquals(listOf(PLYProductViewResult.CANCELLED to null), results)

        startLibrary()
        // loaded is reset here because showMain waits only until loaded is non-null and would
        // otherwise return at once with the old value.
        loaded = null
        // No presentation file has this placement, so the server answers 404 and the paywall
        // alerts with it.
        showMain(placement = "nowhere")
        assertEquals(false, loaded)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("HTTP 404"))

        loaded = null
        show(Fenteno.presentationFragment(template = "broken.json", onLoaded = { loaded = it }))
        waitFor { loaded != null }
        assertEquals(false, loaded)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Required value 'id' missing"))
        okAlert()
        // activity is the host of the broken template, the latest one shown.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a nested presentation opens on top, closing it returns to the first with its selection, which can buy`() {
        startLibrary()
        // Tests that expect a completed purchase set this. The unpaid test leaves it alone and
        // expects no receipt.
        store.paid = true
        showMain()
        // The main presentation has exactly one VideoView. Its shadow records whether it was last
        // started or paused.
        val video = shadowOf(views().filterIsInstance<VideoView>().single())
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Closed once by its close button, once by its own close action
        listOf({ closeButtons().last().performClick() }, { text("Back").performClick() }).forEach { close ->
            text("See all features").performClick()
            waitFor { texts().contains("All features") }
            assertEquals("details", PLYViewController.current!!.presentation.vendorId)
            waitFor { server.events.any { it["name"] == "PresentationOpened" } }
            // While the nested presentation covers it, the first paywall's video is paused. It is
            // started again after the close, as checked below.
            assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)

            close()
            // current switches back asynchronously after the close, so the test waits for it
            // before the idle and the checks.
            waitFor { PLYViewController.current?.presentation?.vendorId == "main" }
            idle(200)

            assertEquals(ShadowVideoView.START, video.currentVideoState)

            assertEquals(1, closeButtons().size)
            // Only the first presentation stays registered, keyed by its id, so the nested one
            // must have been removed on close.
            assertEquals(listOf("pres-main"), PLYViewController.presentations.keys.toList())
            assertEquals(ComponentState.selected, component("yearly").state)
            assertTrue(results.isEmpty())
        }

        // After both nested round trips, the yearly plan is still selected and is the one bought.
        text("Continue").performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        okAlert()
        assertEquals(PLYProductViewResult.PURCHASED, results.single().first)
    }

    @Test
    fun `a purchase answered unpaid leaves the paywall open and normal`() {
        startLibrary()
        showMain()
        // Finds the button component whose view is the Continue label. Its state is then compared
        // before and after the unpaid purchase.
        val button = PLYViewController.current!!.containers.flatMap { it.children }.first { it.componentView == text("Continue") }
        val before = button.component.state

        text("Continue").performClick()
        // The idle gives the tap time to run before the checks; the waitFor after it still allows
        // for a late PurchaseTapped event.
        idle(300)

        waitFor { server.events.any { it["name"] == "PurchaseTapped" } }
        assertEquals(before, button.component.state)
        assertTrue(server.receipts.isEmpty())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(results.isEmpty())
        assertTrue(text("Continue").isShown)
    }

    @Test
    fun `a paid purchase alerts success and closes with PURCHASED and its plan`() {
        startLibrary()
        store.paid = true
        showMain()

        text("Continue").performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        okAlert()

        assertEquals(PLYProductViewResult.PURCHASED, results.single().first)
        assertEquals("yearly", results.single().second!!.vendorId)
    }

    @Test
    fun `a restore closes with RESTORED, a deferred change alerts its renewal date`() {
        // With a user id, the server keeps this user's subscriptions under that id.
        startLibrary(userId = "user-1")
        store.paid = true
        // Buys monthly through the store manager directly, with a separate activity, so the user
        // holds it before the paywall opens. The deferred alert below relies on the server
        // answering DEFERRED, which it does when the user already holds another plan of the same
        // product.
        runBlocking { PLYStoreManager.purchase(activity(), Fenteno.plan("monthly")!!) }
        PLYStoreManager.readyToPurchase()
        showMain()

        text("Continue").performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Your plan will change on"))
        okAlert()
        // Clearing the results makes the RESTORED from the second paywall the single entry.
        results.clear()

        // The second showMain builds a new host, and activity now points to it.
        showMain()
        text("Restore purchases").performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        waitFor { server.events.any { it["name"] == "RestoreStarted" } }
        okAlert()
        assertEquals(PLYProductViewResult.RESTORED, results.single().first)
    }

    /**
     * A plain host used only as the activity argument to purchase. It is not added to hosts, so
     * closeHosts leaves it alone.
     */
    private fun activity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun `a navigate action opens the web view with the link`() {
        startLibrary()
        showMain()

        val terms = text("Terms and privacy")
        (terms.text as Spanned).getSpans(0, 5, ClickableSpan::class.java).single().onClick(terms)
        idle(200)

        // The shadow records intents instead of starting them. Here the title extra holds the
        // link's host name.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PLYWebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("https://example.com/terms", intent.getStringExtra("url"))
        assertEquals("example.com", intent.getStringExtra("title"))
    }

    @Test
    @Config(qualifiers = "television")
    fun `on a TV the TV layout shows, the first action has focus, a tile acts on gaining focus, and links open the TV link screen`() {
        startLibrary()
        // A label that has no size until its text is set, after one that Android would focus instead
        show(Fenteno.presentationFragment(template = "tv.json", onLoaded = { loaded = it }))
        waitFor { loaded != null }
        idle(100)

        assertTrue(closeButtons().single().isFocusable)
        // The first action has focus, even though the template has a label before it that Android
        // would otherwise focus.
        assertEquals(text("Buy"), activity.window.decorView.findFocus())
        // A tile acts when it gains focus, not when focus leaves it for another component
        text("Monthly").requestFocus()
        text("Yearly").performClick()
        text("Buy").requestFocus()
        idle(100)
        assertEquals("yearly", PLYViewController.current!!.selectedPlanId)
        // Calls the action directly rather than through a view. On a TV, a NAVIGATE opens the TV
        // link screen instead of the web view.
        PLYViewController.processAction(PLYPresentationAction.NAVIGATE,
            PLYPresentationActionParameters(title = "Terms", url = android.net.Uri.parse("https://example.com/terms")))
        assertEquals(PLYTVLinkActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun `the subscriptions screen shows the user's subscription and closes when there is none`() {
        // Before the library is started there is no subscription to show, and the screen finishes
        // during setup.
        val empty = Robolectric.buildActivity(PLYSubscriptionsActivity::class.java).setup().get()
        assertTrue(empty.isFinishing)

        startLibrary(userId = "user-1")
        store.paid = true
        runBlocking { PLYStoreManager.purchase(activity(), Fenteno.plan("monthly")!!) }
        val screen = Robolectric.buildActivity(PLYSubscriptionsActivity::class.java).setup().get()
        // requireView throws if the fragment with this tag has no view. The list is expected to
        // hold exactly one TextView.
        val list = screen.supportFragmentManager.findFragmentByTag("SubscriptionsFragment")!!.requireView()
        val shown = list.all().filterIsInstance<TextView>().single().text.toString()
        // The first argument makes a failed check print the text that was actually shown.
        assertTrue(shown, shown.startsWith("Premium monthly\nRenews on "))
        assertFalse(screen.isFinishing)

        // The back press must finish the screen, whereas showing a subscription must not.
        screen.onBackPressedDispatcher.onBackPressed()
        idle(100)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun `an interceptor that declines a purchase has PurchaseCancelledByApp posted and nothing bought`() {
        startLibrary()
        store.paid = true
        var intercepted: Triple<PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters>? = null
        // The interceptor records what it was called with and then declines by passing false to
        // proceed.
        Fenteno.setPaywallActionsInterceptor { info, action, parameters, proceed ->
            intercepted = Triple(info, action, parameters)
            proceed(false)
        }
        showMain()

        text("Continue").performClick()
        // The declined purchase is reported as PurchaseCancelledByApp, and no receipt reaches the
        // server.
        waitFor { server.events.any { it["name"] == "PurchaseCancelledByApp" } }

        assertEquals(PLYPresentationAction.PURCHASE, intercepted!!.second)
        assertEquals("main", intercepted!!.first.vendorId)
        assertEquals("yearly", intercepted!!.third.plan!!.vendorId)
        val cancelled = server.events.first { it["name"] == "PurchaseCancelledByApp" }["properties"] as Map<*, *>
        assertEquals("yearly", cancelled["plan"])
        assertTrue(server.receipts.isEmpty())
    }

    @Test
    fun `logging in from the paywall reloads it for its placement`() {
        startLibrary()
        // On LOGIN, the interceptor logs user-2 in before letting the action go on.
        Fenteno.setPaywallActionsInterceptor { _, action, _, proceed ->
            if (action == PLYPresentationAction.LOGIN) Fenteno.userLogin("user-2")
            proceed(true)
        }
        showMain()

        text("Log in").performClick()
        // A second PresentationViewed shows the paywall was loaded again for the same placement
        // after the login.
        waitFor { server.events.count { it["name"] == "PresentationViewed" } == 2 }

        assertFalse(Fenteno.isAnonymous())
        // The price must be back on screen after the reload, with no alert.
        assertTrue(texts().contains("$59.99/year"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
