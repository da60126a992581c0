/*
 * Lists plan update policies; only a single value exists.
 */
package io.fenteno.models

enum class PLYPlanUpdatePolicy {
    IMMEDIATE_WITH_TIME_PRORATION
}
