package io.fenteno.models

import com.squareup.moshi.JsonClass
import io.fenteno.views.template.models.Component

/**
 * A paywall: its look, its default plan and presentation, its A/B test and placement, and the
 * tree of components under [root].
 */
@JsonClass(generateAdapter = true)
data class PLYPresentation(
    val id: String,
    val vendorId: String? = null,
    val backgroundColor: String? = null,
    val closeButtonColor: String? = null,
    val defaultPlanVendorId: String? = null,
    val defaultPresentationVendorId: String? = null,
    val isCloseButtonVisible: Boolean? = null,
    val language: String? = null,
    val root: Component? = null,
    val abTestId: String? = null,
    val abTestVariantId: String? = null,
    val abTestVariantVendorId: String? = null,
    val abTestVendorId: String? = null,
    val placementId: String? = null,
    val placementVendorId: String? = null
)
