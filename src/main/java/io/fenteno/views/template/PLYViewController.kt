/*
 * Coordinates paywall presentations with the screens that host them, as a single shared object.
 * Presentations are stored by id, and currentPresentationId picks the one that layout, selection,
 * label and state calls go to. These calls do nothing until that id is set or when it has no
 * entry. User actions enter through processAction, which may hand them to paywallActionHandler
 * first; continueAction then dispatches them to the registered Listener objects. Most callbacks go
 * to the first listener, a single close goes to the last, and hideProgress goes to all of them.
 */
package io.fenteno.views.template

import android.net.Uri

import androidx.fragment.app.Fragment

import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Component

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object PLYViewController {

    /**
     * Kept in registration order, and addListener never adds the same listener twice. Position
     * matters: the first entry gets most single-target callbacks and supplies the fragment, while
     * the last entry gets a single close.
     */
    internal val listeners = mutableListOf<Listener>()

    /**
     * When set, this receives every action before the SDK handles it. Its final argument is a
     * callback: true runs continueAction, and false skips the SDK's handling and hides progress.
     */
    var paywallActionHandler: ((PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters, (Boolean) -> Unit) -> Unit)? = null

    val presentations = LinkedHashMap<String, PresentationProperties>()
    lateinit var currentPresentationId: String
    /**
     * Holds a view and the state to put back on it. resetToNormalState uses the pair once and then
     * clears it.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? = null

    var defaultCallbackResultHandler: ((result: PLYProductViewResult, plan: PLYPlan?) -> Unit)? = null

    var callbackResultHandler: ((result: PLYProductViewResult, plan: PLYPlan?) -> Unit)? = null

    var callbackPaywallLoaded: ((Boolean) -> Unit)? = null

    /**
     * The JvmName is needed because this property's default JVM getter would be getCurrent(),
     * which clashes with the explicit function below.
     */
    val current: PresentationProperties? @JvmName("currentOrNull") get() = getCurrent()

    fun getCurrent(): PresentationProperties? {
        // Reading an uninitialised lateinit property throws, so this check returns null instead
        // until a presentation id has been assigned.
        if (!::currentPresentationId.isInitialized) return null
        return presentations[currentPresentationId]
    }

    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Default) {
            getCurrent()?.applyDimensionsConstraints()
        }
    }

    fun setupFocus() {
        getCurrent()?.setupFocus()
    }

    fun addContainer(containerView: ContainerView<*>) {
        getCurrent()?.addContainer(containerView)
    }

    var purchaseResult: PLYProductViewResult? = null
    var planToBuy: PLYPlan? = null

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)){
            listeners.add(listener)
        }
    }

    suspend fun applySelectedForPlan(component: Component?, planVendorId: String?, reset: Boolean = false) {
        // Plan selection is applied on the Main dispatcher, and presentation selection below on
        // Default. A null vendor id makes either call a no-op.
        withContext(Dispatchers.Main) {
            if (planVendorId == null) return@withContext

            getCurrent()?.applySelectedForPlan(component, planVendorId, reset)
        }
    }

    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String?, reset: Boolean = false) {
        withContext(Dispatchers.Default) {
            if (presentationVendorId == null) return@withContext
            getCurrent()?.applySelectedForPresentation(component, presentationVendorId, reset)
        }
    }

    fun onContainersLoaded() {
        // Single-target callbacks here and below go only to the first registered listener; close
        // goes to the last, the presentation on top.
        listeners.firstOrNull()?.onContainersLoaded()
    }

    fun updateAllLabels() {
        getCurrent()?.containers?.forEach {
            it.updateLabels()
        }
    }

    fun processAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {
        val interceptor = paywallActionHandler
        if (interceptor != null) {
            // The fragment is the first listener that is a Fragment. The activity is null when no
            // listener is a Fragment or that fragment has no activity.
            val fragment = getCurrentFragment()
            val activity = fragment?.activity
            val presentation = getCurrent()?.presentation

            // The interceptor may call its callback later, so the "Passing action" log can come
            // before the decision is made.
            interceptor.invoke(
                PLYPresentationInfo(
                    activity = activity,
                    contentId = PLYStoreManager.contentId,
                    vendorId = presentation?.vendorId,
                    placementVendorId = presentation?.placementVendorId,
                    abTestVendorId = presentation?.abTestVendorId,
                    abTestVariantVendorId = presentation?.abTestVariantVendorId,
                ),
                action,
                parameters,
                { shouldExecuteAction ->
                    if (shouldExecuteAction) {
                        PLYLogger.i("Executing action ${action.value} as it wasn't handled by interceptor.")
                        continueAction(action, parameters)
                    } else {

                        // A declined purchase is recorded as cancelled by the app only when the
                        // running mode can validate transactions. Passing logError = false keeps
                        // that check from logging.
                        if (action == PLYPresentationAction.PURCHASE) {
                            if (Fenteno.runningMode.checkCanValidateTransaction(logError = false)) {

                                PLYManager.newEvent(PLYEvent.PurchaseCancelledByApp(parameters.plan?.vendorId))
                            }
                        }

                        PLYLogger.i("Interceptor executed action ${action.value}. Skipping SDK execution.")
                        // The SDK will not finish this action, so progress is hidden on every
                        // listener.
                        hideProgress()
                    }
                },
            )
            PLYLogger.i("Passing action ${action.value} to interceptor")
        } else {
            PLYLogger.d("Executing action ${action.value} as no interceptor was declared.")
            continueAction(action, parameters)
        }
    }

    private fun getCurrentFragment(): Fragment? {
        return listeners.filterIsInstance<Fragment>().firstOrNull()
    }

    fun close(closeAll: Boolean = false) {
        if (closeAll) {
            // toList() takes a copy, so listeners that remove themselves during onClose do not
            // break the iteration. The most recently added listener closes first.
            listeners.toList().asReversed().forEach { it.onClose() }
        } else {
            listeners.lastOrNull()?.onClose()
        }
    }

    private fun navigate(title: String?, uri: Uri?) {
        uri?.let {
            if (it.toString().startsWith("http")) {
                listeners.firstOrNull()?.onOpenWebView(title, it.toString())
            } else {
                listeners.firstOrNull()?.onOpenExternalDeepLink(it.toString())
            }
        }
    }

    private fun openPresentation(presentationId: String?) {
        // An explicit id wins; otherwise the current presentation's selected id is used. If both
        // are null, no event is sent and no listener is called.
        val id = presentationId
            ?: getCurrent()?.selectedPresentationId
            ?: return

        PLYManager.newEvent(PLYEvent.PresentationOpened(id))
        listeners.firstOrNull()?.onOpenPresentation(id)
    }

    suspend fun restoreState() {
        getCurrent()?.restoreState()
    }

    internal fun continueAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {

        when(action) {
            PLYPresentationAction.CLOSE -> close()
            PLYPresentationAction.LOGIN -> {
                // Check that the user is actually logged in
                // If not log an error to inform the developer
                if(Fenteno.isAnonymous()) {
                    PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
                } else {
                    listeners.firstOrNull()?.onRefresh()
                }
            }
            PLYPresentationAction.NAVIGATE -> navigate(parameters.title, parameters.url)
            PLYPresentationAction.PURCHASE -> {
                val plan = parameters.plan
                // A null plan also takes the else branch. It then logs the running-mode message
                // and resets component states, just as when transactions cannot be validated.
                if (plan != null && Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.firstOrNull()?.onPurchase(plan)
                } else {
                    PLYLogger.e("You are currently in ${Fenteno.runningMode.name} mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\nYou should do one of the following:\n- use the interceptor and handle the purchase actions\n- set Fenteno to handle transactions using one of the following mode: transactionOnly or full")
                    resetToNormalState()
                }
            }
            PLYPresentationAction.RESTORE -> {
                // When transactions cannot be validated, restore does nothing beyond resetting
                // component states, and it logs nothing.
                if (Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.firstOrNull()?.onRestore()
                } else {
                    resetToNormalState()
                }
            }
            PLYPresentationAction.OPEN_PRESENTATION -> openPresentation(parameters.presentation)
            PLYPresentationAction.PROMO_CODE -> listeners.firstOrNull()?.onOpenPromoCode()
            else -> {}
        }
    }

    internal fun getPlanToPurchase(vendorId: String?): PLYPlan? {
        // An explicit vendorId takes precedence over the current presentation's selected plan. The
        // search then scans every plan of every stored product and takes the first whose vendorId
        // matches.
        val planId = vendorId
            ?: getCurrent()?.selectedPlanId

        val plan = PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.vendorId == planId }
        // When nothing matches, only the first listener is shown the ProductNotFound alert. No
        // events are recorded.
        if( plan == null ) {
            listeners.firstOrNull()?.let {
                it.onDisplayError(PLYAlertMessage.InAppError(PLYError.ProductNotFound))
            }

            return null
        }

        // The selected plan is set before PurchaseTapped is created.
        PLYEvent.setSelectedPlan(plan.vendorId)
        PLYManager.newEvent(PLYEvent.PurchaseTapped)
        return plan
    }

    internal fun hideProgress() {
        listeners.forEach { it.hideProgress() }
    }

    fun resetToNormalState() {
        // The saved view is forced to normal before its saved state is applied, and then the pair
        // is cleared. Without a saved view, every container of the current presentation is reset
        // to normal.
        viewWithAction?.let {
            it.first.updateState(ComponentState.normal)
            it.first.updateState(it.second)
            viewWithAction = null
        } ?: run {
            getCurrent()?.containers?.forEach {
                it.updateState(ComponentState.normal)
            }
        }
    }

    /**
     * Implemented by the hosts that show presentations. The order in which they register decides
     * which one receives each callback.
     */
    internal interface Listener {
        fun onOpenWebView(title: String?, url: String)
        fun onOpenExternalDeepLink(url: String)
        fun onOpenPresentation(presentationId: String?)
        fun onOpenPromoCode()
        fun onClose()
        fun onPurchase(plan: PLYPlan)
        fun onRestore()
        fun onRefresh()
        fun onDisplayError(alertMessage: PLYAlertMessage)
        fun restoreState()
        fun hideProgress()
        fun onContainersLoaded()
    }
}
