/*
 * Reads and writes Font objects as JSON objects with the keys size, weight and name. It uses a
 * nullable Float adapter for size and a single nullable String adapter shared by weight and name.
 */
package io.fenteno.views.template.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * GeneratedJsonAdapter for {@link Font}.
 */
public class FontJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Font>() {
  private val options: JsonReader.Options = JsonReader.Options.of("size", "weight", "name")

  private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "size")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "weight")

  override fun toString(): String = "GeneratedJsonAdapter(Font)"

  /**
   * No set flags are needed here. An absent key and a JSON null both give null, which equals
   * Font's default, so the primary constructor is always called with all three values.
   */
  override fun fromJson(reader: JsonReader): Font {
    var size: Float? = null
    var weight: String? = null
    var name: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> size = nullableFloatAdapter.fromJson(reader)
        1 -> weight = nullableStringAdapter.fromJson(reader)
        2 -> name = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Font(
        size = size,
        weight = weight,
        name = name
    )
  }

  /**
   * Writes all three keys in options-table order. A null Font throws instead of being written as
   * null.
   */
  override fun toJson(writer: JsonWriter, value_: Font?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("size")
    nullableFloatAdapter.toJson(writer, value_.size)
    writer.name("weight")
    nullableStringAdapter.toJson(writer, value_.weight)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
