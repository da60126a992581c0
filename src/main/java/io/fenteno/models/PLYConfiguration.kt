/*
 * The API's settings, parsed by a Moshi-generated adapter. Fields absent from the JSON keep their
 * defaults: 1000 and 5000 for the two receipt timings, null for the rest.
 */
package io.fenteno.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PLYConfiguration(
    val receiptStatusPollingFrequency: Int = 1000,
    val receiptValidationTimeout: Long = 5000L,
    val policyDowngrade: PLYPlanUpdatePolicy? = null,
    val policyEqgrade: PLYPlanUpdatePolicy? = null,
    val policyUpgrade: PLYPlanUpdatePolicy? = null,
    val displayPoweredByFenteno: Boolean? = null,
    val promoCodesEnabled: Boolean? = null,
    val trackedEvents: List<String>? = null,
    val requestLimitationThreshold: Double? = null
)
