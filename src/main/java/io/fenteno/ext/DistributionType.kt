/*
 * Distribution types; UNKNOWN is the only value.
 */
package io.fenteno.ext

enum class DistributionType {
    UNKNOWN
}
