/*
 * Carries an image's key and address; absent JSON values stay null.
 */
package io.fenteno.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PLYImage(
    val key: String? = null,
    val url: String? = null
)
