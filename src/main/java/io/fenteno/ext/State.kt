/*
 * The purchase states posted to the host. Unknown is both the start value and the value
 * readyToPurchase resets to.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * The state of a purchase or restore, posted to Fenteno.purchaseStateLiveData.
 */
sealed class State {
    class PurchaseComplete(val plan: PLYPlan?) : State()
    /**
     * Carries the last plan that was restored and validated, and whether the restore was started
     * silently.
     */
    class RestorationComplete(val plan: PLYPlan?, val isSilent: Boolean) : State()
    /** The change to [planVendorId] takes effect at the next renewal. */
    class PurchaseDeferred(val planVendorId: String?) : State()
    /** Nothing was paid. */
    object Cancelled : State()
    class Error(val error: PLYError) : State()
    object Unknown : State()
}
