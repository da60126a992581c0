/*
 * Moshi reads the lowercase names; PLYPlan multiplies these days by a period's count, so a month
 * counts as about 30.42 days.
 */
package io.fenteno.models

import com.squareup.moshi.Json

/**
 * The unit of a store period, with its length in days (a month is a twelfth of a year).
 */
enum class PLYPeriodUnit(val days: Double) {
    @Json(name = "day") DAY(1.0),
    @Json(name = "week") WEEK(7.0),
    /**
     * 365 / 12 = 30.4167 days, so twelve months make exactly one YEAR.
     */
    @Json(name = "month") MONTH(365.0 / 12),
    @Json(name = "year") YEAR(365.0)
}
