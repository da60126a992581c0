/*
 * Carries a subscription's plan and product strings; either may be missing.
 */
package io.fenteno.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PLYEventPropertySubscription(
    val plan: String? = null,
    val product: String? = null
)
