/*
 * The contract a host's store implements. The library asks it for product details, purchases and
 * restores, all suspending, and reads its type and promo code address.
 */
package io.fenteno.ext

import android.app.Activity
import io.fenteno.models.PLYStoreProduct
import io.fenteno.models.PLYStorePurchase

/**
 * The store that the host hands to Fenteno.start: the library sells and restores through it.
 */
interface PLYStore {
    /**
     * Sent with every receipt and reported in events as the plan's store.
     */
    val type: StoreType

    /** The store's address for redeeming a promo code, if it has one. */
    val promoCodeUrl: String?

    suspend fun getProductDetails(productIds: List<String>): List<PLYStoreProduct>

    /** Buys the product; null when nothing was paid (cancelled, declined or not paid yet). */
    suspend fun purchase(activity: Activity, productId: String): PLYStorePurchase?

    /** The paid purchases that the user holds in the store. */
    suspend fun restore(): List<PLYStorePurchase>
}
