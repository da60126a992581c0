/*
 * Models a label's text with its plan and highlight ranges.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonClass
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPlan

/**
 * A text; its {{…}} placeholders are filled from the plan of [planVendorId]. [introText] replaces
 * [text] when that plan has an introductory price or a free trial.
 */
@JsonClass(generateAdapter = true)
class Label(
    val text: String? = null,
    val introText: String? = null,
    val planVendorId: String? = null,
    val highlights: List<Highlight>? = null
) : Component() {
    /**
     * Returns null when planVendorId is unset. Otherwise it returns what Fenteno.plan gives,
     * looked up again on every call.
     */
    fun plan(): PLYPlan? = planVendorId?.let { Fenteno.plan(it) }
}
