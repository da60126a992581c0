/*
 * Builds the analytics events sent to the API. Paywall code updates the companion's shared fields
 * as the user moves through a paywall. toEventApi snapshots those fields together with the
 * subclass's own value into an EventApi. The fields must therefore be set before an event is
 * built, and they carry over to every later event until changed.
 */
package io.fenteno.ext

import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYEventProperties
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.models.PLYEventPropertyPlan
import io.fenteno.models.PLYPlan
import io.fenteno.network.EventApi
import io.fenteno.views.template.PLYViewController

/**
 * An event that PLYManager.newEvent posts to the API. Its properties are what the companion keeps
 * about the displayed paywall, then the event's own values.
 */
sealed class PLYEvent(val name: String) {
    class PurchaseCancelledByApp(val planVendorId: String?) : PLYEvent("PurchaseCancelledByApp")
    class PresentationOpened(val presentationVendorId: String) : PLYEvent("PresentationOpened")
    object PurchaseTapped : PLYEvent("PurchaseTapped")
    class CarouselSlideSwiped(val index: Int) : PLYEvent("CarouselSlideSwiped")
    class StoreProductFetchFailed(val errorMessage: String?) : PLYEvent("StoreProductFetchFailed")
    class ReceiptValidated(val planVendorId: String?) : PLYEvent("ReceiptValidated")
    object PresentationViewed : PLYEvent("PresentationViewed")
    object RestoreStarted : PLYEvent("RestoreStarted")

    /**
     * Each own value goes only to its subclass: plan is filled for the two plan-carrying events,
     * and presentation, slideIndex and errorMessage for one event each. For every other event
     * these stay null. The lists are copied, so later changes to the companion leave an event
     * already built unchanged.
     */
    internal fun toEventApi(): EventApi = EventApi(
        name = name,
        properties = PLYEventProperties(
            displayedPresentation = displayedPresentation,
            placementVendorId = placementVendorId,
            abTestVendorId = abTestVendorId,
            abTestVariantVendorId = abTestVariantVendorId,
            fromDeeplink = fromDeeplink,
            selectedPlan = selectedPlan,
            purchasablePlans = purchasablePlans.toList(),
            carousels = carousels.toList(),
            plan = when (this) {
                is PurchaseCancelledByApp -> planVendorId
                is ReceiptValidated -> planVendorId
                else -> null
            },
            presentation = (this as? PresentationOpened)?.presentationVendorId,
            slideIndex = (this as? CarouselSlideSwiped)?.index,
            errorMessage = (this as? StoreProductFetchFailed)?.errorMessage
        )
    )

    /**
     * Shared mutable state read by every event; nothing in this class clears it between paywalls.
     */
    companion object {
        var displayedPresentation: String? = null
        var placementVendorId: String? = null
        var abTestVendorId: String? = null
        var abTestVariantVendorId: String? = null
        var fromDeeplink: Boolean = false
        var selectedPlan: PLYEventPropertyPlan? = null
        val purchasablePlans = mutableListOf<PLYEventPropertyPlan>()
        val carousels = mutableListOf<PLYEventPropertyCarousel>()

        // Looks the plan up through Fenteno.plan. A null id, or an id that no product has, both
        // leave no selected plan.
        fun setSelectedPlan(vendorId: String?) {
            selectedPlan = vendorId?.let { Fenteno.plan(it) }?.toEventProperty()
        }

        fun addPlan(plan: PLYPlan) {
            // Deduplicates by plan id, so a plan added again keeps its first snapshot of prices
            // and default flag.
            if (purchasablePlans.none { it.fentenoPlanId == plan.id }) {
                purchasablePlans.add(plan.toEventProperty())
            }
        }

        // Snapshots a plan for events from its store details. Prices and currency are null when
        // the store gave none. The type is subscription only when the store period parses, and
        // duration falls back to 0. isDefault compares against the paywall on screen at that
        // moment.
        private fun PLYPlan.toEventProperty(): PLYEventPropertyPlan {
            val details = storeProduct
            val period = PLYPlan.parsePeriod(details?.period)
            val introPeriod = PLYPlan.parsePeriod(details?.introductoryPeriod)
            val trialPeriod = PLYPlan.parsePeriod(details?.freeTrialPeriod)
            return PLYEventPropertyPlan(
                type = if (period != null) "subscription" else "non_consumable",
                fentenoPlanId = id,
                store = PLYStoreManager.getStoreType(),
                storeProductId = storeProductId,
                priceInCustomerCurrency = details?.price,
                customerCurrency = details?.currency,
                period = period?.first,
                duration = period?.second ?: 0,
                introPriceInCustomerCurrency = details?.introductoryPrice,
                introPeriod = introPeriod?.first,
                introDuration = introPeriod?.second,
                hasFreeTrial = hasFreeTrial(),
                freeTrialPeriod = trialPeriod?.first,
                freeTrialDuration = trialPeriod?.second,
                isDefault = vendorId == PLYViewController.current?.presentation?.defaultPlanVendorId
            )
        }
    }
}
