/*
 * Lists the actions that can be intercepted. The two selection types of ActionType have no
 * counterpart here.
 */
package io.fenteno.ext

/**
 * An action of a paywall that the host's interceptor may take over; [value] is the name of its
 * ActionType.
 */
enum class PLYPresentationAction(val value: String) {
    CLOSE("close"),
    LOGIN("login"),
    NAVIGATE("navigate"),
    PURCHASE("purchase"),
    RESTORE("restore"),
    OPEN_PRESENTATION("open_presentation"),
    PROMO_CODE("promo_code")
}
