/*
 * Holds a parent component's child list, read from JSON components.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.Json

/**
 * A component that holds others: stacks, frames and carousels.
 */
abstract class ParentComponent : Component() {
    @Json(name = "components")
    var components: List<Component>? = null

    /**
     * Never null: a missing list reads as empty.
     */
    fun components(): List<Component> = components ?: listOf()
}
