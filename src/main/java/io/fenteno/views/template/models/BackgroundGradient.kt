package io.fenteno.views.template.models

import com.squareup.moshi.Json

/**
 * Colours blended from start to end along [angle] degrees (0: left to right, 90: bottom to top).
 */
class BackgroundGradient(
    @Json(name = "colors") val colors: List<String> = listOf(),
    @Json(name = "angle") val angle: Int = 0
)
