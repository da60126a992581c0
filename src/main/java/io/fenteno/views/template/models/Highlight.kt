package io.fenteno.views.template.models

import com.squareup.moshi.Json

/**
 * A styled, and maybe tappable, range of a label's text.
 */
class Highlight(
    @Json(name = "range") val range: HighlightRange? = null,
    @Json(name = "on_tap") val action: Action? = null
) : Styled()
