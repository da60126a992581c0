package io.fenteno.models

import com.squareup.moshi.JsonClass
import io.fenteno.ext.StoreType

/**
 * A plan as events report it: its ids, its store price and periods.
 */
@JsonClass(generateAdapter = true)
class PLYEventPropertyPlan(
    val type: String? = null,
    val fentenoPlanId: String?,
    val store: StoreType? = null,
    val storeCountry: String? = null,
    val storeProductId: String? = null,
    val priceInCustomerCurrency: Double? = null,
    val customerCurrency: String? = null,
    val period: PLYPeriodUnit? = null,
    val duration: Int = 0,
    val introPriceInCustomerCurrency: Double? = null,
    val introPeriod: PLYPeriodUnit? = null,
    val introDuration: Int? = null,
    val hasFreeTrial: Boolean? = null,
    val freeTrialPeriod: PLYPeriodUnit? = null,
    val freeTrialDuration: Int? = null,
    val discountReferent: String? = null,
    val discountPercentageComparisonToReferent: String? = null,
    val discountPriceComparisonToReferent: Double? = null,
    val isDefault: Boolean = false
)
