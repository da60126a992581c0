/*
 * A product with its plans; missing plans give an empty list.
 */
package io.fenteno.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PLYProduct(
    val id: String,
    val vendorId: String,
    val name: String? = null,
    val icon: PLYImage? = null,
    val plans: List<PLYPlan> = listOf(),
    val conditions: PLYConditions? = null
)
