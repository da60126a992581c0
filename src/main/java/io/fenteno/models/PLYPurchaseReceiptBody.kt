package io.fenteno.models

import com.squareup.moshi.JsonClass

/**
 * What is posted to the API's receipts, and what it answers with the receipt's status.
 */
@JsonClass(generateAdapter = true)
class PLYPurchaseReceiptBody(
    val receipt: PLYPurchaseReceipt? = null
)
