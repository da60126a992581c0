/*
 * Receipt statuses. PLYStoreManager treats a missing receipt in the API answer, and any API error,
 * as INVALID.
 */
package io.fenteno.ext

/**
 * The API's answer on a receipt: VERIFYING until it has decided, VALIDATED when the purchase is
 * granted, DEFERRED when a change of plan takes effect at the next renewal, INVALID otherwise.
 */
enum class PLYReceiptStatus {
    VERIFYING,
    VALIDATED,
    DEFERRED,
    INVALID
}
