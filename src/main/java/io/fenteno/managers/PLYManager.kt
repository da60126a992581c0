/*
 * The library's core singleton: it keeps the application context, the shared storage and a
 * background scope for all network work. configure reads the configuration, then joins store
 * details, then reads subscriptions, in that order. Events and restores are launched into the same
 * scope.
 */
package io.fenteno.managers

import android.content.Context
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYError
import io.fenteno.network.EventBody
import io.fenteno.network.PLYApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reads the configuration, the products and the user's subscriptions from the API into [storage],
 * asks the store for the products' prices, and posts events.
 */
object PLYManager {
    internal lateinit var context: Context
        private set

    val storage = PLYStorage()

    /**
     * SupervisorJob keeps one failing launch from cancelling the others. The IO dispatcher keeps
     * network calls off the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setContext(context: Context) {
        // The application context outlives any activity, so holding it here does not keep a screen
        // alive.
        this.context = context.applicationContext
    }

    /** True once the configuration is read, with products, and the host handed in a store. */
    fun isConfigured(): Boolean =
        storage.configuration != null && storage.products.isNotEmpty() && PLYStoreManager.stores.isNotEmpty()

    suspend fun configure() {
        try {
            val response = PLYApi.getConfiguration()
            storage.products = response.products ?: listOf()
            storage.configuration = response.configuration ?: PLYConfiguration()
            // Store details can be joined only after the products are stored. A PLYError from any
            // step skips the steps after it.
            PLYProductsManager.fetchStoreProducts()
            refreshSubscriptions()
        } catch (e: PLYError) {
            PLYLogger.e("Configuration failed: ${e.message}", e)
        }
    }

    internal suspend fun refreshSubscriptions() {
        storage.subscriptions = PLYApi.getSubscriptions()
    }

    fun newEvent(event: PLYEvent) {
        // The body is built now, on the caller's thread, so it captures PLYEvent's shared state
        // before the post runs.
        val body = EventBody(event = event.toEventApi())
        scope.launch {
            try {
                PLYApi.postEvent(body)
            } catch (e: PLYError) {
                PLYLogger.e("Event ${event.name} not sent: ${e.message}", e)
            }
        }
    }

    fun restorePurchases(isSilent: Boolean) {
        scope.launch { PLYStoreManager.restore(isSilent) }
    }
}
