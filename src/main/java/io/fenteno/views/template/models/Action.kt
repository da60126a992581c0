package io.fenteno.views.template.models

import com.squareup.moshi.Json
import io.fenteno.ext.ActionType

/**
 * What tapping a component does.
 */
class Action(
    @Json(name = "type") val type: ActionType,
    @Json(name = "plan_vendor_id") val planVendorId: String? = null,
    @Json(name = "presentation_vendor_id") val presentationVendorId: String? = null,
    @Json(name = "url") val url: String? = null
)
