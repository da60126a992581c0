/*
 * Layout directions; vertical is the only value.
 */
package io.fenteno.ext

enum class Direction {
    vertical
}
