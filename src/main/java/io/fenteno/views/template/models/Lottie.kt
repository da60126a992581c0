/*
 * Holds a Moshi-parsed component's animation URL and its repeat and zoom_to_fill flags, read from
 * snake_case JSON keys; each is null when absent.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Lottie(
    @Json(name = "animation_url") val animationUrl: String? = null,
    @Json(name = "repeat") val repeat: Boolean? = null,
    @Json(name = "zoom_to_fill") val zoomToFill: Boolean? = null,
) : Component()
