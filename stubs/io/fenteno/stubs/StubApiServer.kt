// Stand-in for the library's API server (not the real one): a small HTTP server on 127.0.0.1 that
// answers from the JSON data files it is given and keeps what is posted to it.
package io.fenteno.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves, from [dataDir]: GET /config (config.json: the configuration and the products with their
 * plans), GET /presentation?presentation_vendor_id=…|placement_vendor_id=… (the file of
 * presentations/ whose vendor_id or placement_vendor_id matches), POST /events, POST /receipts and
 * GET /subscriptions. A receipt is validated by finding its plan in the products; the user then
 * holds a subscription to it, renewed after the plan's "period" (P1M when it has none). A plan of a
 * product the user already holds another plan of is DEFERRED, the change coming at the renewal.
 * Requests without [apiKey] get 401.
 */
class StubApiServer(private val dataDir: File, private val apiKey: String) : AutoCloseable {

    private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val listJson = Moshi.Builder().build().adapter<List<Any?>>(List::class.java)

    /** The "event" objects posted, in order. */
    val events: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()

    /** The "receipt" objects posted, with the status they were given. */
    val receipts: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()

    /** The subscriptions of each user (vendor user id, else device id). */
    val subscriptions = ConcurrentHashMap<String, MutableList<Map<String, Any?>>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-Api-Key") != apiKey) return exchange.answer(401, "{}")
        val user = exchange.requestHeaders.getFirst("X-Vendor-User-Id") ?: exchange.requestHeaders.getFirst("X-Device-Id")
        val body = exchange.requestBody.bufferedReader().readText()
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /config" -> exchange.answer(200, File(dataDir, "config.json").readText())
            "GET /presentation" -> {
                val found = presentation(query(exchange))
                if (found == null) exchange.answer(404, "{}") else exchange.answer(200, """{"presentation":$found}""")
            }
            "POST /events" -> {
                events.add(json.fromJson(body)!!["event"] as Map<String, Any?>)
                exchange.answer(200, "{}")
            }
            "POST /receipts" -> {
                val receipt = json.fromJson(body)!!["receipt"] as Map<String, Any?>
                val validated = receipt + ("status" to validate(receipt, user ?: "anonymous"))
                receipts.add(validated)
                exchange.answer(200, json.toJson(mapOf("receipt" to validated)))
            }
            "GET /subscriptions" -> exchange.answer(200, listJson.toJson(subscriptions[user].orEmpty()))
            else -> exchange.answer(404, "{}")
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun presentation(query: Map<String, String>): String? =
        File(dataDir, "presentations").listFiles().orEmpty().sortedBy { it.name }.map { it.readText() }.firstOrNull { text ->
            val presentation = json.fromJson(text)!!
            query["presentation_vendor_id"]?.let { it == presentation["vendor_id"] }
                ?: query["placement_vendor_id"]?.let { it == presentation["placement_vendor_id"] }
                ?: false
        }

    @Suppress("UNCHECKED_CAST")
    private fun validate(receipt: Map<String, Any?>, user: String): String {
        val products = json.fromJson(File(dataDir, "config.json").readText())!!["products"] as List<Map<String, Any?>>
        val product = products.firstOrNull { product ->
            (product["plans"] as List<Map<String, Any?>>).any { it["vendor_id"] == receipt["plan_vendor_id"] }
        } ?: return "INVALID"
        val plans = product["plans"] as List<Map<String, Any?>>
        val plan = plans.first { it["vendor_id"] == receipt["plan_vendor_id"] }
        val held = subscriptions.getOrPut(user) { CopyOnWriteArrayList() }
        val heldPlanIds = held.map { (it["plan"] as Map<*, *>)["id"] }
        if (plan["id"] in heldPlanIds) return "VALIDATED"
        if (plans.any { it["id"] in heldPlanIds }) return "DEFERRED"
        val renewal = System.currentTimeMillis() + periodDays(plan["period"] as String? ?: "P1M") * 86_400_000L
        held.add(mapOf("plan" to plan, "data" to mapOf("renewal_date" to renewal)))
        return "VALIDATED"
    }

    private fun periodDays(period: String): Long {
        val count = period.drop(1).dropLast(1).toLong()
        return count * when (period.last()) { 'D' -> 1; 'W' -> 7; 'M' -> 30; else -> 365 }
    }

    private fun HttpExchange.answer(code: Int, text: String) {
        val bytes = text.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
    }
}
