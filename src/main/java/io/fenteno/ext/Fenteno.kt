/*
 * The host-facing singleton. start records the key and running mode, binds the application context
 * and stores, then launches PLYManager.configure, so products and subscriptions fill
 * PLYManager.storage asynchronously. The other calls read that storage or hand callbacks to
 * PLYViewController, whose static handlers every later paywall shares. Purchase outcomes flow back
 * through purchaseState, which PLYStoreManager updates.
 */
package io.fenteno.ext

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.views.PLYSubscriptionsFragment
import io.fenteno.views.template.PLYTemplateFragment
import io.fenteno.views.template.PLYViewController
import kotlinx.coroutines.launch

/**
 * The host's entry to the library.
 */
object Fenteno {
    /**
     * Null until start sets it; the internal setter keeps hosts from changing it.
     */
    var apiKey: String? = null
        internal set

    var runningMode: PLYRunningMode = PLYRunningMode.full
        private set

    /**
     * Written by PLYStoreManager.updateState. It starts at Unknown, and readyToPurchase returns it
     * there.
     */
    internal val purchaseState = MutableLiveData<State>(State.Unknown)

    /** The state of the last purchase or restore. */
    val purchaseStateLiveData: LiveData<State>
        get() = purchaseState

    /**
     * Starts the library with the host's API key and [stores]; the first store sells. The
     * configuration, products, prices and subscriptions are read in the background.
     */
    fun start(
        context: Context,
        apiKey: String,
        stores: List<PLYStore>,
        runningMode: PLYRunningMode = PLYRunningMode.full,
        userId: String? = null
    ) {
        // Everything up to the launch runs synchronously, so the context and stores are in place
        // before configure reads them.
        this.apiKey = apiKey
        this.runningMode = runningMode
        PLYManager.setContext(context)
        PLYStoreManager.stores = stores
        // Passing no userId resets any earlier identity to anonymous.
        PLYManager.storage.vendorUserId = userId
        PLYManager.scope.launch { PLYManager.configure() }
    }

    /**
     * True whenever no user id is set, including after a start without userId.
     */
    fun isAnonymous(): Boolean = PLYManager.storage.vendorUserId == null

    /** Identifies the user, then reads the user's subscriptions in the background. */
    fun userLogin(userId: String) {
        PLYManager.storage.vendorUserId = userId
        PLYManager.scope.launch {
            try {
                PLYManager.refreshSubscriptions()
            } catch (e: PLYError) {
                PLYLogger.e("Subscriptions of $userId not read: ${e.message}", e)
            }
        }
    }

    /** The products with their plans, after asking the store again for prices it has not given. */
    suspend fun allProducts(): List<PLYProduct> {
        // hasStoreProducts is true once any single plan has details, so a partial answer is not
        // asked for again. With no store or no product ids, the fetch returns at once.
        if (!PLYProductsManager.hasStoreProducts()) PLYProductsManager.fetchStoreProducts()
        return PLYManager.storage.products
    }

    /**
     * The first plan with that vendor id across all products. Null before configuration has filled
     * the products.
     */
    fun plan(vendorId: String): PLYPlan? =
        PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.vendorId == vendorId }

    /**
     * A paywall for a presentation, or for a placement, product or plan; with [template], the
     * presentation is read from that JSON file of the app's assets. The callbacks replace those
     * set before only when they are given, so a nested paywall keeps the host's.
     */
    fun presentationFragment(
        presentationVendorId: String? = null,
        placementVendorId: String? = null,
        productVendorId: String? = null,
        planVendorId: String? = null,
        template: String? = null,
        onResult: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null,
        onLoaded: ((Boolean) -> Unit)? = null
    ): Fragment? {
        onResult?.let { PLYViewController.callbackResultHandler = it }
        onLoaded?.let { PLYViewController.callbackPaywallLoaded = it }
        // The template name is stored under the key "template" in the arguments of the fragment
        // that newInstance built.
        return PLYTemplateFragment.newInstance(presentationVendorId, placementVendorId, productVendorId, planVendorId)
            .apply { template?.let { arguments?.putString("template", it) } }
    }

    /** The user's subscriptions, or null when there is none to show. */
    fun subscriptionsFragment(): Fragment? =
        if (PLYManager.storage.subscriptions.isEmpty()) null else PLYSubscriptionsFragment()

    /**
     * Lets the host take over the paywalls' actions: it gets the presentation, the action and its
     * values, and calls back with true for the library to carry the action out.
     */
    fun setPaywallActionsInterceptor(
        interceptor: ((PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)?
    ) {
        // Null removes the interceptor. The handler lives on PLYViewController, so it applies to
        // every paywall shown afterwards.
        PLYViewController.paywallActionHandler = interceptor
    }
}
