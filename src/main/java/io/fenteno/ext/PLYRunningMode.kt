/*
 * Running modes, with one check of whether transactions may be validated.
 */
package io.fenteno.ext

/**
 * What the library does itself: in full and transactionOnly it buys, restores and validates
 * through the host's store; in observer it only shows paywalls and reports events.
 */
enum class PLYRunningMode {
    full,
    transactionOnly,
    observer;

    /**
     * False only in observer. The error is logged unless logError is false, so callers that only
     * probe can pass false.
     */
    fun checkCanValidateTransaction(logError: Boolean = true): Boolean {
        val canValidate = this != observer
        if (!canValidate && logError) {
            PLYLogger.e("Fenteno runs in $name mode, which doesn't handle transactions")
        }
        return canValidate
    }
}
