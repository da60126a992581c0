package io.fenteno.ext

import android.net.Uri
import io.fenteno.models.PLYPlan

/**
 * The values of an action: the link of a navigation, the plan of a purchase, the presentation to
 * open.
 */
class PLYPresentationActionParameters(
    val title: String? = null,
    val url: Uri? = null,
    val plan: PLYPlan? = null,
    val presentation: String? = null
)
