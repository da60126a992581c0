/*
 * Conditions read from JSON, holding only optional terms text.
 */
package io.fenteno.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PLYConditions(
    val terms: String? = null
)
