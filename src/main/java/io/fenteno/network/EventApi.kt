package io.fenteno.network

import i.m.a.e_2
import i.m.a.g_2

import io.fenteno.models.PLYEventProperties

/**
 * properties defaults to null, so JSON may omit that key.
 */
@g_2(generateAdapter = true)
internal class EventApi(
        @e_2(name = "name") val name: String,
        @e_2(name = "properties") val properties: PLYEventProperties? = null
)
