/*
 * Converts PLYPurchaseReceiptBody to and from a JSON object with one key, receipt, whose value
 * goes through the PLYPurchaseReceipt adapter obtained from Moshi. fromJson records in bit 0 of a
 * mask whether receipt appeared. It then chooses between the primary constructor and a cached
 * reflective constructor that applies the property's default, and any other key is skipped.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PLYPurchaseReceiptBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYPurchaseReceiptBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("receipt")

    private val nullablePLYPurchaseReceiptAdapter: JsonAdapter<PLYPurchaseReceipt?> =
            moshi.adapter(PLYPurchaseReceipt::class.java, emptySet(), "receipt")

    @Volatile
    private var constructorRef: Constructor<PLYPurchaseReceiptBody>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("PLYPurchaseReceiptBody").append(')') }

    override fun fromJson(reader: JsonReader): PLYPurchaseReceiptBody {
        var receipt: PLYPurchaseReceipt? = null
        // Starts all ones, and only bit 0 is ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    receipt = nullablePLYPurchaseReceiptAdapter.fromJson(reader)
                    // Clearing bit 0 marks receipt present even when its value is JSON null, which
                    // then reaches the constructor as null.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Property present: no defaults needed, use the primary constructor
        return if (mask0 == 0xfffffffe.toInt()) {
            PLYPurchaseReceiptBody(
                    receipt = receipt
            )
        } else {
            // With receipt absent, mask0 stays -1, so the constructor uses receipt's declared
            // default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PLYPurchaseReceiptBody> = this.constructorRef ?:
                    PLYPurchaseReceiptBody::class.java.getDeclaredConstructor(PLYPurchaseReceipt::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            localConstructor.newInstance(
                    receipt,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: PLYPurchaseReceiptBody?
    ) {
        // A null value is rejected with IllegalArgumentException unless this adapter is wrapped
        // with nullSafe().
        requireNotNull(value_) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
        writer.beginObject()
        writer.name("receipt")
        nullablePLYPurchaseReceiptAdapter.toJson(writer, value_.receipt)
        writer.endObject()
    }
}
