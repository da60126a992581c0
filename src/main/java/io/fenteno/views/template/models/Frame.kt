/*
 * Adds nothing to ParentComponent; @JsonClass marks it for a Moshi adapter class.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Frame: ParentComponent()
