package io.fenteno.models

import com.squareup.moshi.Json

/**
 * What an event reports: the state that PLYEvent keeps, then the event's own values.
 */
class PLYEventProperties(
    @Json(name = "displayed_presentation") val displayedPresentation: String? = null,
    @Json(name = "placement_vendor_id") val placementVendorId: String? = null,
    @Json(name = "ab_test_vendor_id") val abTestVendorId: String? = null,
    @Json(name = "ab_test_variant_vendor_id") val abTestVariantVendorId: String? = null,
    @Json(name = "from_deeplink") val fromDeeplink: Boolean = false,
    @Json(name = "selected_plan") val selectedPlan: PLYEventPropertyPlan? = null,
    @Json(name = "purchasable_plans") val purchasablePlans: List<PLYEventPropertyPlan> = listOf(),
    @Json(name = "carousels") val carousels: List<PLYEventPropertyCarousel> = listOf(),
    @Json(name = "plan") val plan: String? = null,
    @Json(name = "presentation") val presentation: String? = null,
    @Json(name = "slide_index") val slideIndex: Int? = null,
    @Json(name = "error_message") val errorMessage: String? = null
)
