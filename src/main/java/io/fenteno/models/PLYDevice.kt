/*
 * A device record whose id is required and whose name is optional.
 */
package io.fenteno.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class PLYDevice(
    val id: String,
    val name: String? = null
)
