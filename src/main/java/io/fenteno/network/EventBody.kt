package io.fenteno.network

import com.squareup.moshi.JsonClass

/**
 * What is posted to the API's events: {"event":{"name":…,"properties":…}}.
 */
@JsonClass(generateAdapter = true)
internal class EventBody(
    val event: EventApi
)
