/*
 * Start and end offsets of a highlight in the label's text.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.Json

class HighlightRange(
    @Json(name = "start") val start: Int,
    @Json(name = "end") val end: Int
)
