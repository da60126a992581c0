/*
 * Wraps getPresentation's answer; a missing presentation stays null.
 */
package io.fenteno.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PLYPresentationResponse(
    val presentation: PLYPresentation? = null
)
