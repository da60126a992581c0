/*
 * Gives subclasses the purchase flow. purchase records the plan in PLYViewController and launches
 * PLYStoreManager.purchase, and the outcome comes back as a State through stateObserver, which is
 * registered on the purchase state LiveData for as long as the view lives. observeState resets the
 * components and shows an alert through displayAlert; subclasses may override it to handle more
 * states.
 */
package io.fenteno.views

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYPlan
import io.fenteno.views.template.PLYViewController
import kotlinx.coroutines.launch

/**
 * A fragment that buys through PLYStoreManager and follows the purchase's state while its view
 * lives.
 */
abstract class PLYPurchaseFragment : Fragment() {

    /** One observer, so that observing again once a covering presentation has gone adds none. */
    internal val stateObserver = Observer<State> { observeState(it) }

    /**
     * Tied to the view's lifecycle, so the observer goes away with the view; a recreated view
     * receives the latest state again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Fenteno.purchaseStateLiveData.observe(viewLifecycleOwner, stateObserver)
    }

    /** A failed purchase shows its error; a failed or unpaid one puts the components back to normal. */
    open fun observeState(state: State) {
        // Success and other states are left to subclasses overriding this.
        when (state) {
            is State.Error -> {
                // The components are reset before the alert appears, so they are already back to
                // normal behind it.
                PLYViewController.resetToNormalState()
                displayAlert(PLYAlertMessage.InAppError(state.error))
            }
            is State.Cancelled -> PLYViewController.resetToNormalState()
            else -> {}
        }
    }

    /**
     * Does nothing when the fragment has no context. The dialog cannot be dismissed except with
     * OK, which runs action.
     */
    fun displayAlert(alertMessage: PLYAlertMessage, action: (() -> Unit)? = null) {
        val context = context ?: return
        // For a changed option, the renewal date goes into the message when there is one;
        // otherwise the text without a date is used.
        val message = when (alertMessage) {
            is PLYAlertMessage.InAppError -> getString(R.string.ply_alert_error, alertMessage.error.message)
            is PLYAlertMessage.InAppSuccess -> getString(R.string.ply_alert_in_app_success)
            is PLYAlertMessage.InAppSuccessUnauthentified -> getString(R.string.ply_alert_in_app_success_unauthentified)
            is PLYAlertMessage.InAppRestorationSuccess -> getString(R.string.ply_alert_restoration_success)
            is PLYAlertMessage.InAppOptionChangedSuccess -> alertMessage.renewalDate
                ?.let { getString(R.string.ply_alert_option_changed_success, it) }
                ?: getString(R.string.ply_alert_option_changed_success_no_date)
        }
        AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.ply_ok) { _, _ -> action?.invoke() }
            .show()
    }

    /** Buys [plan], which PLYViewController keeps as the plan being bought. */
    fun purchase(plan: PLYPlan) {
        // Set before launching, so it is already in place when the purchase coroutine starts.
        PLYViewController.planToBuy = plan
        // Runs in the fragment's lifecycleScope, so it is cancelled when the fragment is
        // destroyed; requireActivity throws if the fragment is detached.
        lifecycleScope.launch { PLYStoreManager.purchase(requireActivity(), plan) }
    }
}
