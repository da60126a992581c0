/*
 * Makes blocking HttpURLConnection calls on the IO dispatcher. Each public call builds only a
 * method, a path, an optional body and the answer's Java type, and hands them to request. request
 * adds the headers, writes the body as JSON with PLYMoshiProvider's Moshi, checks the status code,
 * and parses the reply into the caller's type. The headers read PLYManager.storage and the API
 * key, so both must be ready before the first call.
 */
package io.fenteno.network

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Types
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYConfigurationResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPresentationResponse
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYSubscription
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The client of the library's API. Its address is the system property "fenteno.api.url", else the
 * product's own; every request carries the API key, the device and the user, if one is logged in.
 * Failures are thrown as PLYError.
 */
internal object PLYApi {
    private const val DEFAULT_URL = "https://api.fenteno.io/"

    /**
     * Read again on every request, so a change to the property applies from the next call.
     */
    private val baseUrl: String
        get() = System.getProperty("fenteno.api.url") ?: DEFAULT_URL

    suspend fun getConfiguration(): PLYConfigurationResponse =
        request("GET", "config", null, PLYConfigurationResponse::class.java)

    suspend fun getPresentation(
        presentationVendorId: String?,
        placementVendorId: String?,
        productId: String?,
        planId: String?
    ): PLYPresentationResponse {
        // Only non-null parameters are kept, each value URL-encoded as UTF-8; placement "home" and
        // plan "p1" give "placement_vendor_id=home&plan_id=p1".
        val query = listOf(
            "presentation_vendor_id" to presentationVendorId,
            "placement_vendor_id" to placementVendorId,
            "product_id" to productId,
            "plan_id" to planId
        ).filter { it.second != null }
            .joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
        return request("GET", "presentation?$query", null, PLYPresentationResponse::class.java)
    }

    suspend fun postEvent(body: EventBody) {
        // The answer is read as any JSON value and dropped; only a failure matters.
        request<Any?>("POST", "events", body, Any::class.java)
    }

    suspend fun postReceipt(body: PLYPurchaseReceiptBody): PLYPurchaseReceiptBody =
        request("POST", "receipts", body, PLYPurchaseReceiptBody::class.java)

    /**
     * The parameterized type lets Moshi read a JSON array as List<PLYSubscription>.
     */
    suspend fun getSubscriptions(): List<PLYSubscription> =
        request("GET", "subscriptions", null, Types.newParameterizedType(List::class.java, PLYSubscription::class.java))

    /**
     * T is unchecked, so the answer type each caller passes must match what it expects back.
     */
    private suspend fun <T> request(method: String, path: String, body: Any?, answer: Type): T = withContext(Dispatchers.IO) {
        try {
            // trimEnd makes a base address with or without a final slash give a single slash.
            val connection = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.setRequestProperty("X-Api-Key", Fenteno.apiKey)
            connection.setRequestProperty("X-Device-Id", PLYManager.storage.device.id)
            // Sent only while a user id is stored.
            PLYManager.storage.vendorUserId?.let { connection.setRequestProperty("X-Vendor-User-Id", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The adapter is chosen by the body's runtime class.
                val json = PLYMoshiProvider.moshi.adapter<Any>(body.javaClass).toJson(body)
                connection.outputStream.use { it.write(json.toByteArray()) }
            }
            // Reading the code sends the request and waits for the reply.
            val code = connection.responseCode
            // Any status outside 2xx throws before the body is read.
            if (code !in 200..299) throw PLYError.Application("$method /$path failed with HTTP $code")
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // A JSON null answer gives null despite the non-null T.
            PLYMoshiProvider.moshi.adapter<T>(answer).fromJson(text) as T
        } catch (e: IOException) {
            throw PLYError.Application("$method /$path failed: ${e.message}")
        } catch (e: JsonDataException) {
            throw PLYError.Application("$method /$path gave an unreadable answer: ${e.message}")
        }
    }
}
