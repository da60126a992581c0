package io.fenteno.models

import com.squareup.moshi.Json

/**
 * A carousel of the displayed presentation: the shown slide (1-based), the number of slides,
 * whether it plays by itself, and the slide it starts on.
 */
class PLYEventPropertyCarousel(
    @Json(name = "selected_slide") val index: Int,
    @Json(name = "number_of_slides") val count: Int,
    @Json(name = "is_carousel_auto_playing") val autoplay: Boolean,
    @Json(name = "default_slide") val defaultIndex: Int
)
