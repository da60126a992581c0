/*
 * Event payload holding a required name and optional properties, read and written by
 * EventApiJsonAdapter.
 */
package io.fenteno.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import io.fenteno.models.PLYEventProperties

@JsonClass(generateAdapter = true)
internal class EventApi(
        @Json(name = "name") val name: String,
        @Json(name = "properties") val properties: PLYEventProperties? = null
)
