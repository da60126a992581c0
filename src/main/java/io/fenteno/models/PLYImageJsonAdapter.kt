/*
 * Maps the JSON keys "image_key" and "image_url" to PLYImage's key and url properties and back,
 * through Moshi's String adapter. Reading tracks the two keys in a bit mask. When either key is
 * absent, reading falls back to the reflective defaults constructor, which is cached in
 * constructorRef.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PLYImageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PLYImage>() {
  /**
   * JSON names differ from property names: index 0 "image_key" fills key, and index 1 "image_url"
   * fills url.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("image_key", "image_url")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "key")

  @Volatile
  private var constructorRef: Constructor<PLYImage>? = null

  public override fun toString(): String = "GeneratedJsonAdapter(PLYImage)"

  public override fun fromJson(reader: JsonReader): PLYImage {
    var key: String? = null
    var url: String? = null
    // Each read property clears its bit, so absent ones keep their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          key = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          // An explicit JSON null still clears the bit, so url becomes null rather than its
          // default.
          url = nullableStringAdapter.fromJson(reader)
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
    // For an empty object {}, no bit is cleared and the mask stays -1, so both properties take
    // their defaults through the constructor below.
    if (mask0 == 0xfffffffc.toInt()) {
      // Every property was read, so the primary constructor is enough.
      return PLYImage(
          key = key,
          url = url
      )
    }
    // Otherwise go through the synthetic defaults constructor.
    val localConstructor: Constructor<PLYImage> = this.constructorRef
        ?: PLYImage::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    return localConstructor.newInstance(
        key,
        url,
        mask0,
        null
    )
  }

  /**
   * Null properties are passed to the writer as null values, so whether they appear depends on the
   * writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: PLYImage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("image_key")
    nullableStringAdapter.toJson(writer, value_.key)
    writer.name("image_url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.endObject()
  }
}
