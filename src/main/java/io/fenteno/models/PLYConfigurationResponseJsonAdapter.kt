/*
 * Maps the top-level JSON object with "config" and "products" into PLYConfigurationResponse and
 * back. Nested values are delegated to Moshi adapters for PLYConfiguration and List<PLYProduct>,
 * so parsing "config" runs whatever adapter Moshi supplies for PLYConfiguration. One bit per
 * property records presence. That bit decides between the direct constructor and the cached
 * reflected default-argument one.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYConfigurationResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PLYConfigurationResponse>() {
    @Volatile
    private var constructorRef: Constructor<PLYConfigurationResponse>? = null
    /**
     * Index 0 is "config", stored in the configuration property, and index 1 is "products". The
     * bits 0x1 and 0x2 follow that order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("config", "products")
    private val nullablePLYConfigurationAdapter: JsonAdapter<PLYConfiguration?> =
        moshi.adapter(PLYConfiguration::class.java, emptySet(), "configuration")
    private val nullableListOfPLYProductAdapter: JsonAdapter<List<PLYProduct>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PLYProduct::class.java),
            emptySet(), "products")

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(")
        append("PLYConfigurationResponse")
        append(')')
    }

    override fun fromJson(reader: JsonReader): PLYConfigurationResponse {
        var configuration: PLYConfiguration? = null
        var products: List<PLYProduct>? = null
        // Each cleared bit marks a property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here still clears the bit, so configuration ends up null rather
                    // than taking its default.
                    configuration = nullablePLYConfigurationAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    products = nullableListOfPLYProductAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // ~0x3 means both names appeared. With only "products" present, mask0 is ~0x2, so bit 0
        // stays set and configuration falls back to its default.
        if (mask0 == 0x3.inv()) {
            return PLYConfigurationResponse(
                configuration = configuration,
                products = products
            )
        }
        // Some properties are missing: use the synthetic constructor so their defaults apply
        val localConstructor: Constructor<PLYConfigurationResponse> = this.constructorRef
            ?: PLYConfigurationResponse::class.java.getDeclaredConstructor(PLYConfiguration::class.java,
                List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The values go in constructor parameter order, followed by the mask and a null for the
        // marker parameter.
        return localConstructor.newInstance(configuration, products, mask0, null)
    }

    /**
     * Writes "config" and then "products", using the JSON names rather than the Kotlin property
     * names.
     */
    override fun toJson(writer: JsonWriter, value_: PLYConfigurationResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("config")
        nullablePLYConfigurationAdapter.toJson(writer, value_.configuration)
        writer.name("products")
        nullableListOfPLYProductAdapter.toJson(writer, value_.products)
        writer.endObject()
    }
}
