package io.fenteno.models

import com.squareup.moshi.Json
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.StoreType

/**
 * A purchase made in the store, sent to the API for validation; the API answers with its status.
 */
class PLYPurchaseReceipt(
    @Json(name = "store") val store: StoreType,
    @Json(name = "store_product_id") val storeProductId: String,
    @Json(name = "purchase_token") val purchaseToken: String,
    @Json(name = "plan_vendor_id") val planVendorId: String?,
    @Json(name = "vendor_user_id") val vendorUserId: String?,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "status") val status: PLYReceiptStatus = PLYReceiptStatus.VERIFYING
)
