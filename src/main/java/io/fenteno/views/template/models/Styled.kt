/*
 * Chooses a component's Style from its state: style() tries styles under state.value, then the
 * normal entry, then a fresh DefaultStyle; hasState is false when the map is null.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.Json
import io.fenteno.ext.ComponentState

abstract class Styled {
    @Json(name = "styles")
    var styles: Map<String, Style>? = null

    var state: ComponentState = ComponentState.normal

    open fun style(): Style = styles?.get(state.value) ?: defaultStyle()

    open fun defaultStyle(): Style = styles?.get(ComponentState.normal.value) ?: DefaultStyle()

    fun hasState(state: ComponentState): Boolean = styles?.get(state.value) != null
}
