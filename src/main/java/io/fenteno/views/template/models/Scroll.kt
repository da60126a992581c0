package io.fenteno.views.template.models

import com.squareup.moshi.Json

/**
 * Scrolls its one child vertically.
 */
class Scroll(
    @Json(name = "child") val child: Component? = null
) : Component()
