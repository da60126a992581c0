/*
 * The three end states of a paywall that the result callback reports.
 */
package io.fenteno.ext

/**
 * How a paywall ended, given to the host's result callback.
 */
enum class PLYProductViewResult {
    PURCHASED,
    RESTORED,
    CANCELLED
}
