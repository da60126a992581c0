package io.fenteno.ext

import androidx.fragment.app.FragmentActivity

/**
 * The presentation on screen, as the host's interceptor sees it.
 */
class PLYPresentationInfo(
    val activity: FragmentActivity? = null,
    val contentId: String? = null,
    val vendorId: String? = null,
    val placementVendorId: String? = null,
    val abTestVendorId: String? = null,
    val abTestVariantVendorId: String? = null
)
