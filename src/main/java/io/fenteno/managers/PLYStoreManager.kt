/*
 * Drives purchases and restores through the first store the host handed in. Each path ends by
 * posting exactly one State: a store or validation outcome, a cancellation, or an error.
 * Validation posts the store's receipt to the API and refreshes subscriptions when the purchase is
 * granted or deferred.
 */
package io.fenteno.managers

import android.app.Activity
import android.os.Looper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.PLYStore
import io.fenteno.ext.State
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYStorePurchase
import io.fenteno.network.PLYApi

/**
 * Holds the stores that the host handed to Fenteno.start, buys and restores through the first,
 * has the API validate each purchase, and posts the outcome to Fenteno.purchaseStateLiveData.
 */
object PLYStoreManager {
    internal var stores: List<PLYStore> = listOf()

    /** The content the paywall is shown for, given to the host's interceptor. */
    var contentId: String? = null

    /**
     * NONE when start was given an empty list.
     */
    fun getStoreType(): StoreType = stores.firstOrNull()?.type ?: StoreType.NONE

    fun getPromoCodeUrl(): String? = stores.firstOrNull()?.promoCodeUrl

    fun updateState(state: State) {
        // LiveData.setValue works only on the main thread, and postValue delivers later. So the
        // main thread sets the value at once and other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) Fenteno.purchaseState.value = state
        else Fenteno.purchaseState.postValue(state)
    }

    /** Clears the state of the last purchase, so that the next paywall starts from none. */
    fun readyToPurchase() {
        updateState(State.Unknown)
    }

    suspend fun purchase(activity: Activity, plan: PLYPlan) {
        val store = stores.firstOrNull()
        val productId = plan.storeProductId
        // With no store or no store product id nothing can be bought, so ProductNotFound is posted
        // without calling the store.
        if (store == null || productId == null) {
            updateState(State.Error(PLYError.ProductNotFound))
            return
        }
        // A thrown store error becomes an Application error with its message, or a generic one
        // when the message is null.
        val purchase = try {
            store.purchase(activity, productId)
        } catch (e: Exception) {
            PLYLogger.e("Purchase of $productId failed", e)
            updateState(State.Error(PLYError.Application(e.message ?: "Purchase of $productId failed")))
            return
        }
        if (purchase == null) {
            updateState(State.Cancelled)
            return
        }
        // VALIDATED completes and DEFERRED reports the pending change. INVALID and VERIFYING both
        // become errors.
        updateState(
            when (validate(store, purchase, plan.vendorId)) {
                PLYReceiptStatus.VALIDATED -> State.PurchaseComplete(plan)
                PLYReceiptStatus.DEFERRED -> State.PurchaseDeferred(plan.vendorId)
                else -> State.Error(PLYError.Application("The purchase of ${plan.vendorId} was not validated"))
            }
        )
    }

    suspend fun restore(isSilent: Boolean) {
        // The elvis returns updateState's Unit, so the function exits right after posting
        // ProductNotFound.
        val store = stores.firstOrNull() ?: return updateState(State.Error(PLYError.ProductNotFound))
        val purchases = try {
            store.restore()
        } catch (e: Exception) {
            PLYLogger.e("Restore failed", e)
            // A failed restore is treated as an empty one, which ends in the no-purchase error
            // below.
            listOf()
        }
        val plans = PLYManager.storage.products.flatMap { it.plans }
        // Each purchase is matched to the first plan with its store product id and validated one
        // at a time. A purchase without a matching plan, or one the API does not validate, drops
        // out.
        val restored = purchases.mapNotNull { purchase ->
            val plan = plans.firstOrNull { it.storeProductId == purchase.productId }
            plan.takeIf { validate(store, purchase, plan?.vendorId) == PLYReceiptStatus.VALIDATED }
        }
        // Validated purchases of plans a then b give RestorationComplete(b): only the last is
        // reported.
        updateState(
            if (restored.isEmpty()) State.Error(PLYError.Application("There is no purchase to restore"))
            else State.RestorationComplete(restored.last(), isSilent)
        )
    }

    /** Posts the purchase's receipt; the API answers with its status and records the subscription. */
    private suspend fun validate(store: PLYStore, purchase: PLYStorePurchase, planVendorId: String?): PLYReceiptStatus {
        val receipt = PLYPurchaseReceipt(
            store = store.type,
            storeProductId = purchase.productId,
            purchaseToken = purchase.purchaseToken,
            planVendorId = planVendorId,
            vendorUserId = PLYManager.storage.vendorUserId,
            deviceId = PLYManager.storage.device.id
        )
        return try {
            // A missing receipt in the answer counts as INVALID.
            val status = PLYApi.postReceipt(PLYPurchaseReceiptBody(receipt)).receipt?.status ?: PLYReceiptStatus.INVALID
            if (status == PLYReceiptStatus.VALIDATED || status == PLYReceiptStatus.DEFERRED) {
                PLYManager.refreshSubscriptions()
            }
            status
        } catch (e: PLYError) {
            PLYLogger.e("Receipt of ${purchase.productId} not validated: ${e.message}", e)
            PLYReceiptStatus.INVALID
        }
    }
}
