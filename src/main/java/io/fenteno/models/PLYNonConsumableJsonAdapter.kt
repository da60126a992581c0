/*
 * Converts JSON objects to PLYNonConsumable and back with Moshi. The three strings, the StoreType
 * and the nested PLYPlan are delegated to adapters resolved once from the given Moshi. fromJson
 * clears one mask bit for each of the five keys it reads. When all five were present it calls the
 * primary constructor; otherwise it uses the defaults constructor, looked up by reflection and
 * cached in constructorRef, which fills absent properties with their declared defaults.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.ext.StoreType
import java.lang.reflect.Constructor

public class PLYNonConsumableJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PLYNonConsumable>() {
  /**
   * Each name's index is both its when branch and its mask bit: id 0, store_type 1, purchase_token
   * 2, plan_id 3, plan 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "store_type",
      "purchase_token", "plan_id", "plan")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  private val nullableStoreTypeAdapter: JsonAdapter<StoreType?> =
      moshi.adapter(StoreType::class.java, emptySet(), "storeType")

  /**
   * The nested plan object is read and written entirely by this delegate, so its JSON shape is
   * whatever the adapter Moshi supplies for PLYPlan produces.
   */
  private val nullablePLYPlanAdapter: JsonAdapter<PLYPlan?> = moshi.adapter(PLYPlan::class.java,
      emptySet(), "plan")

  @Volatile
  private var constructorRef: Constructor<PLYNonConsumable>? = null

  public override fun toString(): String = "GeneratedJsonAdapter(PLYNonConsumable)"

  public override fun fromJson(reader: JsonReader): PLYNonConsumable {
    var id: String? = null
    var storeType: StoreType? = null
    var purchaseToken: String? = null
    var planId: String? = null
    var plan: PLYPlan? = null
    // Each read property clears its bit, so absent ones keep their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          storeType = nullableStoreTypeAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          purchaseToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          planId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          // A JSON null for "plan" clears bit 4 like any other value, so plan ends up null rather
          // than its default.
          plan = nullablePLYPlanAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 is -1 with the low five bits cleared. Reading only "id" and "plan" leaves bits 1,
    // 2 and 3 set, giving 0xffffffee, so storeType, purchaseToken and planId come from their
    // defaults.
    if (mask0 == 0xffffffe0.toInt()) {
      // Every property was read, so the primary constructor is enough.
      return PLYNonConsumable(
          id = id,
          storeType = storeType,
          purchaseToken = purchaseToken,
          planId = planId,
          plan = plan
      )
    }
    // Otherwise go through the synthetic defaults constructor.
    val localConstructor: Constructor<PLYNonConsumable> = this.constructorRef
        ?: PLYNonConsumable::class.java.getDeclaredConstructor(String::class.java,
            StoreType::class.java, String::class.java, String::class.java, PLYPlan::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // The arguments match the looked-up parameter types in order: the five properties, then mask0,
    // then null for the marker parameter.
    return localConstructor.newInstance(
        id,
        storeType,
        purchaseToken,
        planId,
        plan,
        mask0,
        null
    )
  }

  /**
   * Throws on a null value. Otherwise it writes all five keys even when their values are null,
   * leaving omission to the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: PLYNonConsumable?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("store_type")
    nullableStoreTypeAdapter.toJson(writer, value_.storeType)
    writer.name("purchase_token")
    nullableStringAdapter.toJson(writer, value_.purchaseToken)
    writer.name("plan_id")
    nullableStringAdapter.toJson(writer, value_.planId)
    writer.name("plan")
    // The nested plan is written through the PLYPlan delegate; a null plan is written as a null
    // value.
    nullablePLYPlanAdapter.toJson(writer, value_.plan)
    writer.endObject()
  }
}
