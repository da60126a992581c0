/*
 * Robolectric tests of the library's core paths: startup and configuration, event posting,
 * purchases and restores, the running mode, and plan price texts. startLibrary from the base class
 * starts the library. store.paid decides whether a purchase is answered as paid. server records
 * the events and receipts the library sends, so tests assert on what reached it as well as on
 * PLYManager.storage and Fenteno.purchaseStateLiveData.
 */
package io.fenteno

import android.app.Activity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Robolectric runner supplies Android framework classes on the JVM, so the activity and
 * application below exist.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest : StandInsTest() {

    /**
     * The activity is built only when a purchase test first needs it. setup() moves it through
     * create, start and resume.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Test
    fun `start reads the configuration, the products and the store's prices`() {
        startLibrary()

        assertEquals(listOf("monthly", "yearly"), PLYManager.storage.products.single().plans.map { it.vendorId })
        // A delta of 0.0 demands the store price exactly.
        assertEquals(59.99, Fenteno.plan("yearly")!!.storeProduct!!.price, 0.0)
        assertTrue(PLYProductsManager.hasStoreProducts())
        assertTrue(PLYManager.storage.subscriptions.isEmpty())
    }

    @Test
    fun `a wrong API key leaves the library unconfigured`() {
        // The key differs from the one startLibrary uses. The test expects configure to leave no
        // products and isConfigured false.
        Fenteno.start(RuntimeEnvironment.getApplication(), "other-key", listOf(store))
        // configure is a suspend function, so runBlocking waits for it to finish before the
        // assertions.
        runBlocking { PLYManager.configure() }

        assertFalse(PLYManager.isConfigured())
        assertTrue(PLYManager.storage.products.isEmpty())
    }

    @Test
    fun `an event is posted with the properties PLYEvent keeps and its own`() {
        startLibrary()
        PLYEvent.displayedPresentation = "main"
        PLYEvent.addPlan(Fenteno.plan("monthly")!!)
        PLYEvent.setSelectedPlan("monthly")

        PLYManager.newEvent(PLYEvent.PresentationOpened("details"))
        // Events are posted without blocking this call, so the test waits until the server has
        // received one.
        waitFor { server.events.isNotEmpty() }

        val event = server.events.single()
        assertEquals("PresentationOpened", event["name"])
        val properties = event["properties"] as Map<*, *>
        assertEquals("main", properties["displayed_presentation"])
        assertEquals("details", properties["presentation"])
        // The selected plan is sent by its API id, not by its vendor id "monthly".
        assertEquals("plan-monthly", (properties["selected_plan"] as Map<*, *>)["fenteno_plan_id"])
        val plan = (properties["purchasable_plans"] as List<*>).single() as Map<*, *>
        assertEquals(9.99, plan["price_in_customer_currency"])
        assertEquals("GOOGLE_PLAY_STORE", plan["store"])
        // The purchasable plan carries the store's price, the store name and the free trial
        // period.
        assertEquals("week", plan["free_trial_period"])
    }

    @Test
    fun `a purchase answered unpaid grants nothing`() = runBlocking {
        startLibrary()

        PLYStoreManager.purchase(activity, Fenteno.plan("monthly")!!)

        // An unpaid answer ends in Cancelled, with no receipt sent and no subscription stored.
        assertEquals(State.Cancelled, Fenteno.purchaseStateLiveData.value)
        assertTrue(server.receipts.isEmpty())
        assertTrue(PLYManager.storage.subscriptions.isEmpty())
    }

    @Test
    fun `a paid purchase is validated by the API and completes`() = runBlocking {
        startLibrary(userId = "user-1")
        store.paid = true

        PLYStoreManager.purchase(activity, Fenteno.plan("monthly")!!)

        val state = Fenteno.purchaseStateLiveData.value as State.PurchaseComplete
        assertEquals("monthly", state.plan!!.vendorId)
        // The receipt is validated and carries the user id given to startLibrary.
        assertEquals("VALIDATED", server.receipts.single()["status"])
        assertEquals("user-1", server.receipts.single()["vendor_user_id"])
        assertEquals("monthly", PLYManager.storage.subscriptions.single().plan.vendorId)
    }

    @Test
    fun `a change of plan is deferred, a restore finds the purchase again, nothing to restore is an error`() = runBlocking {
        startLibrary()
        // Restoring before any purchase finds nothing and sets an Error state.
        PLYStoreManager.restore(isSilent = false)
        assertTrue(Fenteno.purchaseStateLiveData.value is State.Error)

        store.paid = true
        PLYStoreManager.purchase(activity, Fenteno.plan("monthly")!!)
        // Buying yearly while monthly is active gives PurchaseDeferred for yearly instead of a
        // second completed purchase.
        PLYStoreManager.purchase(activity, Fenteno.plan("yearly")!!)
        assertEquals("yearly", (Fenteno.purchaseStateLiveData.value as State.PurchaseDeferred).planVendorId)

        // The silent restore finds the monthly purchase again and keeps the silent flag in its
        // state.
        PLYStoreManager.restore(isSilent = true)
        val restored = Fenteno.purchaseStateLiveData.value as State.RestorationComplete
        assertTrue(restored.isSilent)
        assertEquals("monthly", restored.plan!!.vendorId)
    }

    @Test
    fun `the running mode decides whether transactions run`() {
        assertTrue(PLYRunningMode.full.checkCanValidateTransaction())
        assertTrue(PLYRunningMode.transactionOnly.checkCanValidateTransaction())
        // Observer mode refuses validation. logError = false keeps that refusal out of the log.
        assertFalse(PLYRunningMode.observer.checkCanValidateTransaction(logError = false))
    }

    @Test
    fun `a plan's price texts come from the store's price, period, intro price and free trial`() {
        startLibrary()
        val monthly = Fenteno.plan("monthly")!!
        val yearly = Fenteno.plan("yearly")!!

        assertTrue(monthly.hasFreeTrial())
        assertFalse(monthly.hasIntroductoryPrice())
        assertEquals("$9.99", monthly.localizedPrice())
        assertEquals("$9.99/month", monthly.localizedFullPrice())
        assertEquals("month", monthly.localizedPeriod())
        assertEquals("1 month", monthly.localizedDuration())
        assertEquals("1 week", monthly.localizedTrialDuration())
        assertEquals("$0.33", monthly.dailyEquivalentPrice())
        assertEquals("$2.30", monthly.weeklyEquivalentPrice())
        // $119.88 is 12 × 9.99.
        assertEquals("$119.88", monthly.yearlyEquivalentPrice())
        assertEquals(30L, Math.round(monthly.durationInDays()!!))
        // A plan without an introductory price gives "-" for its texts.
        assertEquals("-", monthly.localizedIntroductoryPrice())

        assertTrue(yearly.hasIntroductoryPrice())
        assertEquals("$59.99/year", yearly.localizedFullPrice())
        assertEquals("$29.99", yearly.localizedIntroductoryPrice())
        assertEquals("$29.99/year", yearly.localizedFullIntroductoryPrice())
        assertEquals("year", yearly.localizedIntroductoryPeriod())
        assertEquals("1 year", yearly.localizedIntroductoryDuration())
        // $5.00 is 59.99 / 12 = 4.999, rounded to cents.
        assertEquals("$5.00", yearly.monthlyEquivalentPrice())
        assertEquals(4.0, yearly.durationInQuarters()!!, 0.001)
    }

    @Test
    fun `a plan compares its price with another plan's over the same period`() {
        startLibrary()
        val monthly = Fenteno.plan("monthly")!!
        val yearly = Fenteno.plan("yearly")!!

        // Over a year, monthly costs 12 × 9.99 = 119.88, and 119.88 − 59.99 = 59.89. Then 59.89 /
        // 119.88 ≈ 49.96% shows as 50%.
        assertEquals("$59.89", yearly.priceDifference(monthly))
        assertEquals("50%", yearly.priceDifferencePercentage(monthly))
        assertEquals("50%", yearly.discountPercentage(monthly))
        // 119.88 / 59.99 ≈ 2.0, so monthly costs about 100% more. priceDifferencePercentage gives
        // the same from this side, because the difference is taken relative to the other plan's
        // price.
        assertEquals("100%", monthly.raisePercentage(yearly))
        assertEquals("100%", monthly.priceDifferencePercentage(yearly))
        // Without a plan to compare, the text is "-".
        assertEquals("-", yearly.priceDifference(null))
    }
}
