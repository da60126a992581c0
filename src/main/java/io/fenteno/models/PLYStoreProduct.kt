package io.fenteno.models

import com.squareup.moshi.Json

/**
 * A product's details as the store gives them. Periods are ISO 8601 (P7D, P1W, P1M, P3M, P1Y);
 * [period] is null for a product bought once.
 */
class PLYStoreProduct(
    @Json(name = "product_id") val productId: String,
    @Json(name = "price") val price: Double,
    @Json(name = "currency") val currency: String,
    @Json(name = "period") val period: String? = null,
    @Json(name = "intro_price") val introductoryPrice: Double? = null,
    @Json(name = "intro_period") val introductoryPeriod: String? = null,
    @Json(name = "intro_cycles") val introductoryCycles: Int = 1,
    @Json(name = "free_trial_period") val freeTrialPeriod: String? = null
)
