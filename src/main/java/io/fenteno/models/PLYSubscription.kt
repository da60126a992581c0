/*
 * Moshi reads the plan and optional renewal data; PLYSubscriptionsFragment shows the plan's name
 * and formatted renewal date.
 */
package io.fenteno.models

import android.content.Context
import android.text.format.DateFormat
import com.squareup.moshi.Json
import java.util.Date

/**
 * A subscription that the user holds, as the API reports it.
 */
class PLYSubscription(
    @Json(name = "plan") val plan: PLYPlan,
    @Json(name = "data") val data: Data? = null
) {
    class Data(
        /** milliseconds since the epoch */
        @Json(name = "renewal_date") val renewalDate: Long? = null
    ) {
        /**
         * Uses the device's short date format from context; null when there is no renewal date.
         */
        fun getFormattedRenewalDate(context: Context): String? =
            renewalDate?.let { DateFormat.getDateFormat(context).format(Date(it)) }
    }
}
