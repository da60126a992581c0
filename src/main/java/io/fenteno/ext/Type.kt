/*
 * Declares Type, an enum whose one constant is vstack, written in lower case.
 */
package io.fenteno.ext

enum class Type {
    vstack
}
