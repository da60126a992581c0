/*
 * An image component whose picture comes from image_url.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.Json

class Image(
    @Json(name = "image_url") val url: String? = null
) : Component()
