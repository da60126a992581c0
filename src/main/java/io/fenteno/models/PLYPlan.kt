/*
 * Turns a plan's store price and period into localized texts, and compares it with another plan.
 * Everything starts from storeProduct: parsePeriod turns an ISO period into a unit and a count,
 * durationInDays converts that through PLYPeriodUnit.days, and the equivalent prices and
 * comparisons divide or scale the price by those durations. Amounts go through formatPrice, shares
 * through formatPercent, and period words through plural resources read from PLYManager.context,
 * so that context must be set before any period text is asked for.
 */
package io.fenteno.models

import com.squareup.moshi.Json
import io.fenteno.R
import io.fenteno.managers.PLYManager
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

/**
 * A plan of a product, as the API gives it. Its prices come from the store's details of
 * [storeProductId], joined by PLYProductsManager into [storeProduct]; every price and period text is
 * "-" while they are missing.
 */
class PLYPlan(
    @Json(name = "id") val id: String,
    @Json(name = "vendor_id") val vendorId: String,
    @Json(name = "name") val name: String? = null,
    @Json(name = "store_product_id") val storeProductId: String? = null
) {
    /**
     * Transient, so Moshi neither reads nor writes it; it stays null after parsing until it is
     * set, and every text below depends on it.
     */
    @Transient
    var storeProduct: PLYStoreProduct? = null

    /**
     * True whenever a trial period string is present, even one that parsePeriod cannot read.
     */
    fun hasFreeTrial(): Boolean = storeProduct?.freeTrialPeriod != null

    fun hasIntroductoryPrice(): Boolean = storeProduct?.introductoryPrice != null

    /**
     * "-" when there is no store product yet.
     */
    fun localizedPrice(): String = formatPrice(storeProduct?.price)

    /** The price with its period, e.g. "$9.99/month". */
    fun localizedFullPrice(): String = fullPrice(storeProduct?.price, storeProduct?.period)

    /** The period word, e.g. "month", or "3 months" for a period of three. */
    fun localizedPeriod(): String = periodText(storeProduct?.period)

    /** The period with its count, e.g. "1 month". */
    fun localizedDuration(): String = durationText(parsePeriod(storeProduct?.period))

    /**
     * Uses the store product's currency, like the regular price.
     */
    fun localizedIntroductoryPrice(): String = formatPrice(storeProduct?.introductoryPrice)

    /**
     * A price without an introductory period gives the amount alone, as for a one-time product.
     */
    fun localizedFullIntroductoryPrice(): String =
        fullPrice(storeProduct?.introductoryPrice, storeProduct?.introductoryPeriod)

    /**
     * Same word rules as localizedPeriod, applied to one introductory cycle.
     */
    fun localizedIntroductoryPeriod(): String = periodText(storeProduct?.introductoryPeriod)

    /** The whole introductory offer, e.g. "3 months" for three monthly cycles. */
    fun localizedIntroductoryDuration(): String = durationText(
        parsePeriod(storeProduct?.introductoryPeriod)?.let { (unit, count) ->
            unit to count * (storeProduct?.introductoryCycles ?: 1)
        }
    )

    /**
     * "P7D" gives "7 days"; "P1W" gives "1 week", since durationText adds the count for one.
     */
    fun localizedTrialDuration(): String = durationText(parsePeriod(storeProduct?.freeTrialPeriod))

    /**
     * "P3M" gives 365 / 12 × 3 = 91.25 days; null for a product bought once or a period
     * parsePeriod rejects.
     */
    fun durationInDays(): Double? = parsePeriod(storeProduct?.period)?.let { (unit, count) -> unit.days * count }

    /**
     * A yearly plan gives 365 / 7 ≈ 52.14 weeks.
     */
    fun durationInWeeks(): Double? = durationInDays()?.div(PLYPeriodUnit.WEEK.days)

    /**
     * A yearly plan gives exactly 12; a weekly one 7 / 30.42 ≈ 0.23.
     */
    fun durationInMonths(): Double? = durationInDays()?.div(PLYPeriodUnit.MONTH.days)

    /**
     * A yearly plan gives 12 / 3 = 4.
     */
    fun durationInQuarters(): Double? = durationInMonths()?.div(3)

    /**
     * A monthly plan gives 30.42 / 365 ≈ 0.083.
     */
    fun durationInYears(): Double? = durationInDays()?.div(PLYPeriodUnit.YEAR.days)

    /**
     * A monthly plan at 9.99 gives 9.99 / 30.42 ≈ 0.33 a day.
     */
    fun dailyEquivalentPrice(): String = equivalentPrice(durationInDays())

    fun weeklyEquivalentPrice(): String = equivalentPrice(durationInWeeks())

    fun monthlyEquivalentPrice(): String = equivalentPrice(durationInMonths())

    /**
     * A monthly plan at 9.99 gives 9.99 / 0.0833 = 119.88 a year.
     */
    fun yearlyEquivalentPrice(): String = equivalentPrice(durationInYears())

    /** What [other] costs over this plan's period, less this plan's price, e.g. "$59.89". */
    fun priceDifference(other: PLYPlan?): String =
        formatPrice(otherPriceOverPeriod(other)?.let { it - (storeProduct?.price ?: return "-") })

    /** The difference of [priceDifference] as a share of what [other] costs, e.g. "50%". */
    fun priceDifferencePercentage(other: PLYPlan?): String = formatPercent(savedShare(other)?.let { abs(it) })

    /** How much cheaper this plan is than [other] over the same period, e.g. "50%". */
    fun discountPercentage(other: PLYPlan?): String = formatPercent(savedShare(other))

    /** How much dearer this plan is than [other] over the same period, e.g. "100%". */
    fun raisePercentage(other: PLYPlan?): String = formatPercent(savedShare(other)?.let { -it })

    /**
     * Scales other's price to this plan's length: a monthly 9.99 against this yearly plan gives
     * 9.99 / 30.42 × 365 = 119.88. Null if either plan lacks a price or a readable period.
     */
    private fun otherPriceOverPeriod(other: PLYPlan?): Double? {
        val otherPrice = other?.storeProduct?.price ?: return null
        val otherDays = other.durationInDays() ?: return null
        val days = durationInDays() ?: return null
        return otherPrice / otherDays * days
    }

    /**
     * Positive when this plan is cheaper, negative when dearer: yearly 59.99 against the 119.88
     * above gives (119.88 − 59.99) / 119.88 ≈ 0.50.
     */
    private fun savedShare(other: PLYPlan?): Double? {
        // A scaled price of zero or less gives null, which keeps the division below from dividing
        // by zero.
        val otherPrice = otherPriceOverPeriod(other)?.takeIf { it > 0 } ?: return null
        val price = storeProduct?.price ?: return null
        return (otherPrice - price) / otherPrice
    }

    /**
     * Zero or negative units give "-" rather than a division by zero.
     */
    private fun equivalentPrice(units: Double?): String =
        formatPrice(units?.takeIf { it > 0 }?.let { storeProduct?.price?.div(it) })

    /**
     * An unreadable period still gets a slash, because periodText returns "-" for it.
     */
    private fun fullPrice(price: Double?, period: String?): String {
        price ?: return "-"
        return if (period == null) formatPrice(price) else "${formatPrice(price)}/${periodText(period)}"
    }

    /**
     * The currency must be an ISO 4217 code, or Currency.getInstance throws
     * IllegalArgumentException. Symbol and separators follow the device locale, while the digits
     * follow the currency.
     */
    private fun formatPrice(amount: Double?): String {
        amount ?: return "-"
        val currency = storeProduct?.currency ?: return "-"
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
            this.currency = Currency.getInstance(currency)
        }.format(amount)
    }

    /**
     * No fraction digits, so 0.4996 prints as "50%".
     */
    private fun formatPercent(share: Double?): String {
        share ?: return "-"
        return NumberFormat.getPercentInstance(Locale.getDefault()).apply {
            maximumFractionDigits = 0
        }.format(share)
    }

    /**
     * The quantity string is picked by count, so "P1M" takes the singular form and "P3M" the
     * plural one with its number.
     */
    private fun periodText(period: String?): String {
        val (unit, count) = parsePeriod(period) ?: return "-"
        return PLYManager.context.resources.getQuantityString(unit.plural(), count, count)
    }

    /**
     * Uses the same quantity string as periodText, but puts "1 " before a count of one, because
     * that form is the bare word ("month" becomes "1 month").
     */
    private fun durationText(period: Pair<PLYPeriodUnit, Int>?): String {
        val (unit, count) = period ?: return "-"
        val text = PLYManager.context.resources.getQuantityString(unit.plural(), count, count)
        return if (count == 1) "1 $text" else text
    }

    /**
     * Each unit maps to its own plural resource; the when has no else, so a new enum value needs a
     * branch here.
     */
    private fun PLYPeriodUnit.plural(): Int = when (this) {
        PLYPeriodUnit.DAY -> R.plurals.ply_day
        PLYPeriodUnit.WEEK -> R.plurals.ply_week
        PLYPeriodUnit.MONTH -> R.plurals.ply_month
        PLYPeriodUnit.YEAR -> R.plurals.ply_year
    }

    companion object {
        /**
         * Matches one count and one unit only; "P1Y2M" or "PT1H" do not match.
         */
        private val ISO_PERIOD = Regex("P(\\d+)([DWMY])")

        /** "P3M" gives (MONTH, 3); null for no period or another form. */
        internal fun parsePeriod(period: String?): Pair<PLYPeriodUnit, Int>? {
            // The whole string must match, so extra text before or after gives null.
            val match = ISO_PERIOD.matchEntire(period ?: return null) ?: return null
            // The regex allows only D, W, M or Y, and each starts exactly one enum name, so first
            // always finds a unit.
            val unit = PLYPeriodUnit.values().first { it.name.startsWith(match.groupValues[2]) }
            // The count is kept as given: "P12M" stays (MONTH, 12), not one year.
            return unit to match.groupValues[1].toInt()
        }
    }
}
