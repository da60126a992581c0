/*
 * Matches store details to plans by store product id, asking the first store once for all the
 * distinct ids.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYLogger

/**
 * Joins the store's product details (prices, periods, offers) to the plans of the API's products.
 */
object PLYProductsManager {

    fun hasStoreProducts(): Boolean =
        PLYManager.storage.products.any { product -> product.plans.any { it.storeProduct != null } }

    suspend fun fetchStoreProducts() {
        val store = PLYStoreManager.stores.firstOrNull() ?: return
        val plans = PLYManager.storage.products.flatMap { it.plans }
        val productIds = plans.mapNotNull { it.storeProductId }.distinct()
        if (productIds.isEmpty()) return
        val details = try {
            store.getProductDetails(productIds).associateBy { it.productId }
        } catch (e: Exception) {
            PLYLogger.e("The store gave no product details", e)
            return
        }
        // Every plan is reassigned, so a plan whose id the store did not return loses its earlier
        // details.
        plans.forEach { plan -> plan.storeProduct = plan.storeProductId?.let { details[it] } }
    }
}
