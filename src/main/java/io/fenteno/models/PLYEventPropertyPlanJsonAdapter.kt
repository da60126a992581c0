/*
 * Converts between JSON objects with snake_case keys and PLYEventPropertyPlan values through
 * Moshi. The constructor resolves one delegate adapter per value type from the given Moshi, and
 * each delegate is reused for every property of that type in both directions. fromJson collects
 * each field into a local variable and records in a bit mask which defaulted keys appeared. It
 * then builds the object with the primary constructor, or, when some keys were missing, with the
 * Kotlin defaults constructor found by reflection and cached in constructorRef. toJson writes all
 * nineteen keys in a fixed order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import io.fenteno.ext.StoreType
import java.lang.reflect.Constructor

public class PLYEventPropertyPlanJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PLYEventPropertyPlan>() {
  /**
   * Each name's position here is the index selectName returns and the mask bit fromJson clears.
   * Reordering, inserting or removing a name must therefore be matched in the when branches, the
   * mask constant and both constructor argument lists.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "fenteno_plan_id",
      "store", "store_country", "store_product_id", "price_in_customer_currency", "customer_currency",
      "period", "duration", "intro_price_in_customer_currency", "intro_period", "intro_duration",
      "has_free_trial", "free_trial_period", "free_trial_duration", "discount_referent",
      "discount_percentage_comparison_to_referent", "discount_price_comparison_to_referent",
      "is_default")

  /**
   * One nullable String adapter serves every String property, for reading and for writing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "type")

  private val nullableStoreTypeAdapter: JsonAdapter<StoreType?> =
      moshi.adapter(StoreType::class.java, emptySet(), "store")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "priceInCustomerCurrency")

  private val nullablePLYPeriodUnitAdapter: JsonAdapter<PLYPeriodUnit?> =
      moshi.adapter(PLYPeriodUnit::class.java, emptySet(), "period")

  /**
   * This is a non-null Int adapter used only for duration; fromJson turns a null result into an
   * error instead of storing it.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "duration")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "introDuration")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "hasFreeTrial")

  /**
   * This is a non-null Boolean adapter used only for isDefault, with the same null rule as
   * duration.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isDefault")

  /**
   * Holds the reflective handle to the defaults constructor, looked up on the first fromJson call
   * that needs it and reused afterwards. Concurrent first calls may each perform the lookup and
   * store the result.
   */
  @Volatile
  private var constructorRef: Constructor<PLYEventPropertyPlan>? = null

  public override fun toString(): String = "GeneratedJsonAdapter(PLYEventPropertyPlan)"

  /**
   * Reads one JSON object. Unknown keys are skipped, and a repeated key overwrites the earlier
   * value. A null for duration or is_default throws. An explicit null for any other key still
   * clears that key's bit, so the property becomes null rather than its default.
   */
  public override fun fromJson(reader: JsonReader): PLYEventPropertyPlan {
    var type: String? = null
    var fentenoPlanId: String? = null
    var store: StoreType? = null
    var storeCountry: String? = null
    var storeProductId: String? = null
    var priceInCustomerCurrency: Double? = null
    var customerCurrency: String? = null
    var period: PLYPeriodUnit? = null
    // duration and isDefault start with placeholder values (0 and false) so that something can be
    // passed to the defaults constructor when their key is absent. The mask bit left set makes
    // that constructor use the declared default instead.
    var duration: Int? = 0
    var introPriceInCustomerCurrency: Double? = null
    var introPeriod: PLYPeriodUnit? = null
    var introDuration: Int? = null
    var hasFreeTrial: Boolean? = null
    var freeTrialPeriod: PLYPeriodUnit? = null
    var freeTrialDuration: Int? = null
    var discountReferent: String? = null
    var discountPercentageComparisonToReferent: String? = null
    var discountPriceComparisonToReferent: Double? = null
    var isDefault: Boolean? = false
    // Each read property with a default clears its bit, so absent ones keep their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        // fentenoPlanId is the only property that never touches the mask, so bit 1 stays set in
        // every case and is part of the constant compared after the loop.
        1 -> fentenoPlanId = nullableStringAdapter.fromJson(reader)
        2 -> {
          store = nullableStoreTypeAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          storeCountry = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          storeProductId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          priceInCustomerCurrency = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          customerCurrency = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          period = nullablePLYPeriodUnitAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          // A JSON null here throws a JsonDataException that names the property and its key,
          // because duration cannot hold null.
          duration = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
              "duration", reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          introPriceInCustomerCurrency = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
          introPeriod = nullablePLYPeriodUnitAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
          introDuration = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
        12 -> {
          hasFreeTrial = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 12).inv()
        }
        13 -> {
          freeTrialPeriod = nullablePLYPeriodUnitAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }
        14 -> {
          freeTrialDuration = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 14).inv()
        }
        15 -> {
          discountReferent = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 15).inv()
        }
        16 -> {
          discountPercentageComparisonToReferent = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 16).inv()
        }
        17 -> {
          discountPriceComparisonToReferent = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 17).inv()
        }
        18 -> {
          // Same null rule as duration, reported under the is_default key.
          isDefault = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDefault",
              "is_default", reader)
          mask0 = mask0 and (1 shl 18).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfff80002 is -1 with bits 0 through 18 cleared except bit 1, meaning every defaulted key
    // was seen. If "period" is missing, for example, bit 7 stays set, the mask is 0xfff80082, and
    // control falls through to the defaults constructor.
    if (mask0 == 0xfff80002.toInt()) {
      // Every property with a default was read, so the primary constructor is enough.
      return PLYEventPropertyPlan(
          type = type,
          fentenoPlanId = fentenoPlanId,
          store = store,
          storeCountry = storeCountry,
          storeProductId = storeProductId,
          priceInCustomerCurrency = priceInCustomerCurrency,
          customerCurrency = customerCurrency,
          period = period,
          duration = duration as Int,
          introPriceInCustomerCurrency = introPriceInCustomerCurrency,
          introPeriod = introPeriod,
          introDuration = introDuration,
          hasFreeTrial = hasFreeTrial,
          freeTrialPeriod = freeTrialPeriod,
          freeTrialDuration = freeTrialDuration,
          discountReferent = discountReferent,
          discountPercentageComparisonToReferent = discountPercentageComparisonToReferent,
          discountPriceComparisonToReferent = discountPriceComparisonToReferent,
          isDefault = isDefault as Boolean
      )
    }
    // Otherwise go through the synthetic defaults constructor.
    val localConstructor: Constructor<PLYEventPropertyPlan> = this.constructorRef
        ?: PLYEventPropertyPlan::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, StoreType::class.java, String::class.java, String::class.java,
            Double::class.javaObjectType, String::class.java, PLYPeriodUnit::class.java,
            Int::class.javaPrimitiveType, Double::class.javaObjectType, PLYPeriodUnit::class.java,
            Int::class.javaObjectType, Boolean::class.javaObjectType, PLYPeriodUnit::class.java,
            Int::class.javaObjectType, String::class.java, String::class.java,
            Double::class.javaObjectType, Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // The arguments follow the parameter types looked up above: the nineteen properties in
    // declaration order, then mask0, whose set bits tell the constructor which parameters to
    // replace with their defaults, then null for the marker parameter.
    return localConstructor.newInstance(
        type,
        fentenoPlanId,
        store,
        storeCountry,
        storeProductId,
        priceInCustomerCurrency,
        customerCurrency,
        period,
        duration,
        introPriceInCustomerCurrency,
        introPeriod,
        introDuration,
        hasFreeTrial,
        freeTrialPeriod,
        freeTrialDuration,
        discountReferent,
        discountPercentageComparisonToReferent,
        discountPriceComparisonToReferent,
        isDefault,
        mask0,
        null
    )
  }

  /**
   * Writes every property under its JSON key, even when the value is null. Moshi's writer drops a
   * name followed by a null value unless serializeNulls is on, so by default null properties are
   * omitted from the output.
   */
  public override fun toJson(writer: JsonWriter, value_: PLYEventPropertyPlan?) {
    if (value_ == null) {
      // Null is rejected here; callers that may write null must use this adapter's nullSafe()
      // wrapper.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("fenteno_plan_id")
    nullableStringAdapter.toJson(writer, value_.fentenoPlanId)
    writer.name("store")
    nullableStoreTypeAdapter.toJson(writer, value_.store)
    writer.name("store_country")
    nullableStringAdapter.toJson(writer, value_.storeCountry)
    writer.name("store_product_id")
    nullableStringAdapter.toJson(writer, value_.storeProductId)
    writer.name("price_in_customer_currency")
    nullableDoubleAdapter.toJson(writer, value_.priceInCustomerCurrency)
    writer.name("customer_currency")
    nullableStringAdapter.toJson(writer, value_.customerCurrency)
    writer.name("period")
    nullablePLYPeriodUnitAdapter.toJson(writer, value_.period)
    writer.name("duration")
    intAdapter.toJson(writer, value_.duration)
    writer.name("intro_price_in_customer_currency")
    nullableDoubleAdapter.toJson(writer, value_.introPriceInCustomerCurrency)
    writer.name("intro_period")
    nullablePLYPeriodUnitAdapter.toJson(writer, value_.introPeriod)
    writer.name("intro_duration")
    nullableIntAdapter.toJson(writer, value_.introDuration)
    writer.name("has_free_trial")
    nullableBooleanAdapter.toJson(writer, value_.hasFreeTrial)
    writer.name("free_trial_period")
    nullablePLYPeriodUnitAdapter.toJson(writer, value_.freeTrialPeriod)
    writer.name("free_trial_duration")
    nullableIntAdapter.toJson(writer, value_.freeTrialDuration)
    writer.name("discount_referent")
    nullableStringAdapter.toJson(writer, value_.discountReferent)
    writer.name("discount_percentage_comparison_to_referent")
    nullableStringAdapter.toJson(writer, value_.discountPercentageComparisonToReferent)
    writer.name("discount_price_comparison_to_referent")
    nullableDoubleAdapter.toJson(writer, value_.discountPriceComparisonToReferent)
    writer.name("is_default")
    booleanAdapter.toJson(writer, value_.isDefault)
    writer.endObject()
  }
}
