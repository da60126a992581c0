/*
 * Lists the tap actions a component can carry. Each value's name is the string it is matched by,
 * so renaming a value changes what matches.
 */
package io.fenteno.ext

/**
 * What tapping a component does (the "type" of its "on_tap" action). The names of the types that
 * are not selections are those of PLYPresentationAction's values.
 */
enum class ActionType {
    select_plan,
    select_presentation,
    purchase,
    restore,
    close,
    login,
    navigate,
    open_presentation,
    promo_code
}
