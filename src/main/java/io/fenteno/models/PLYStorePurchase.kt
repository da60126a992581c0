package io.fenteno.models

/**
 * A paid purchase of a store product, identified in the store by its token.
 */
class PLYStorePurchase(
    val productId: String,
    val purchaseToken: String
)
