// Stand-in for the phone's app store and its billing service (not a real store): it implements the
// library's store interface from the product details it is given.
package io.fenteno.stubs

import android.app.Activity
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.fenteno.ext.PLYStore
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYStoreProduct
import io.fenteno.models.PLYStorePurchase
import java.io.File
import java.util.UUID

/**
 * Gives the details of [products]. Every purchase is answered unpaid (null) and there is nothing
 * to restore, unless a test's own call sets [paid]: then a purchase of a known product is paid and
 * held, and restore gives the purchases held.
 */
class StubStore(private val products: List<PLYStoreProduct>) : PLYStore {

    override val type = StoreType.GOOGLE_PLAY_STORE

    override val promoCodeUrl = "https://store.invalid/redeem"

    var paid = false

    private val held = mutableListOf<PLYStorePurchase>()

    override suspend fun getProductDetails(productIds: List<String>): List<PLYStoreProduct> =
        products.filter { it.productId in productIds }

    /**
     * The activity is ignored and no screen opens, unlike Google Play Billing, which launches its
     * purchase flow.
     */
    override suspend fun purchase(activity: Activity, productId: String): PLYStorePurchase? {
        if (!paid || products.none { it.productId == productId }) return null
        return PLYStorePurchase(productId, UUID.randomUUID().toString()).also { held.add(it) }
    }

    /**
     * Purchases live only in this object, unlike Play Billing, which queries the account.
     */
    override suspend fun restore(): List<PLYStorePurchase> = held.toList()

    companion object {
        /** A store with the product details of a JSON file (a list of PLYStoreProduct). */
        fun fromFile(file: File): StubStore = StubStore(
            Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
                .adapter<List<PLYStoreProduct>>(Types.newParameterizedType(List::class.java, PLYStoreProduct::class.java))
                .fromJson(file.readText())!!
        )
    }
}
