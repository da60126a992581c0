/*
 * Ties a non-consumable purchase token to its plan; every field is optional and read by Moshi's
 * generated adapter.
 */
package io.fenteno.models

import com.squareup.moshi.JsonClass
import io.fenteno.ext.StoreType

@JsonClass(generateAdapter = true)
class PLYNonConsumable(
    val id: String? = null,
    val storeType: StoreType? = null,
    val purchaseToken: String? = null,
    val planId: String? = null,
    val plan: PLYPlan? = null
)
