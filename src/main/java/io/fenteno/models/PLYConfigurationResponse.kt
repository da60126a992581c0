package io.fenteno.models

import com.squareup.moshi.JsonClass

/**
 * The API's configuration: its settings and the products with their plans.
 */
@JsonClass(generateAdapter = true)
class PLYConfigurationResponse(
    val configuration: PLYConfiguration? = null,
    val products: List<PLYProduct>? = null
)
