/*
 * Maps a JSON object with optional "plan" and "product" string keys to and from
 * PLYEventPropertySubscription through Moshi's String adapter. fromJson records in a two-bit mask
 * which keys were read. If either key was missing, it builds the object through the reflective
 * Kotlin defaults constructor cached in constructorRef. toJson writes both keys.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PLYEventPropertySubscriptionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PLYEventPropertySubscription>() {
  /**
   * Index 0 is plan and index 1 is product, and these indices double as mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("plan", "product")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "plan")

  @Volatile
  private var constructorRef: Constructor<PLYEventPropertySubscription>? = null

  public override fun toString(): String = "GeneratedJsonAdapter(PLYEventPropertySubscription)"

  public override fun fromJson(reader: JsonReader): PLYEventPropertySubscription {
    var plan: String? = null
    var product: String? = null
    // Each read property clears its bit, so absent ones keep their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          plan = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          product = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc is -1 with bits 0 and 1 cleared. If only "plan" is present, bit 1 stays set, the
    // mask is 0xfffffffe, and product receives its declared default instead of null.
    if (mask0 == 0xfffffffc.toInt()) {
      // Every property was read, so the primary constructor is enough.
      return PLYEventPropertySubscription(
          plan = plan,
          product = product
      )
    }
    // Otherwise go through the synthetic defaults constructor.
    val localConstructor: Constructor<PLYEventPropertySubscription> = this.constructorRef
        ?: PLYEventPropertySubscription::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // mask0 follows the two properties so the constructor can tell which of them to default; the
    // trailing null fills the marker parameter.
    return localConstructor.newInstance(
        plan,
        product,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PLYEventPropertySubscription?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("plan")
    nullableStringAdapter.toJson(writer, value_.plan)
    writer.name("product")
    nullableStringAdapter.toJson(writer, value_.product)
    writer.endObject()
  }
}
