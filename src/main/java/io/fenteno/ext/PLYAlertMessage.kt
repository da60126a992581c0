/*
 * The outcomes a paywall can report in an alert: an error carrying its PLYError, plain successes,
 * and a plan change carrying its renewal date, which may be null.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError

/**
 * The alerts that a paywall shows.
 */
sealed class PLYAlertMessage {
    class InAppError(val error: PLYError) : PLYAlertMessage()
    object InAppSuccess : PLYAlertMessage()
    object InAppSuccessUnauthentified : PLYAlertMessage()
    object InAppRestorationSuccess : PLYAlertMessage()
    class InAppOptionChangedSuccess(val renewalDate: String?) : PLYAlertMessage()
}
