/*
 * Names the two styling states a paywall component can be in.
 */
package io.fenteno.ext

/**
 * The state of a component; [value] is the key of its style in Styled.styles.
 */
enum class ComponentState(val value: String) {
    normal("normal"),
    selected("selected")
}
