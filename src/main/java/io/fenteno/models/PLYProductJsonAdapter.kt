/*
 * Converts PLYProduct to and from a JSON object. In it, id and vendor_id are required strings,
 * plans is a list of PLYPlan that may be omitted but not null, and name, icon and the object under
 * the android key are optional. fromJson collects values in any order and clears a mask bit for
 * each of the last four it reads. It calls the primary constructor only when all four appeared,
 * and otherwise calls a cached reflective constructor that fills defaults from the mask. toJson
 * writes all six keys back in the same order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class PLYProductJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYProduct>() {
    /**
     * Index order matters. Indexes 0 (id) and 1 (vendor_id) have mask bits that are never cleared,
     * and bits 2 to 5 belong to name, icon, plans and android. The android key fills the
     * conditions property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "vendor_id", "name",
            "icon", "plans", "android")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "name")

    private val nullablePLYImageAdapter: JsonAdapter<PLYImage?> = moshi.adapter(PLYImage::class.java,
            emptySet(), "icon")

    /**
     * Built from the parameterized type List<PLYPlan> so that each element goes through the
     * PLYPlan adapter.
     */
    private val listOfPLYPlanAdapter: JsonAdapter<List<PLYPlan>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, PLYPlan::class.java),
            emptySet(), "plans")

    /**
     * Decodes the object stored under the android key into the conditions property.
     */
    private val nullablePLYConditionsAdapter: JsonAdapter<PLYConditions?> =
            moshi.adapter(PLYConditions::class.java, emptySet(), "conditions")

    @Volatile
    private var constructorRef: Constructor<PLYProduct>? = null

    override fun toString(): String = buildString(32) {
            append("GeneratedJsonAdapter(").append("PLYProduct").append(')') }

    override fun fromJson(reader: JsonReader): PLYProduct {
        var id: String? = null
        var vendorId: String? = null
        var name: String? = null
        var icon: PLYImage? = null
        var plans: List<PLYPlan>? = null
        var conditions: PLYConditions? = null
        // Starts all ones, and bits 2 to 5 are cleared as name, icon, plans and android are read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Both required keys throw on JSON null and have no mask bit. Leaving one out is
                // caught only after the loop, by missingProperty.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> vendorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vendorId",
                        "vendor_id", reader)
                2 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    icon = nullablePLYImageAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // plans may be omitted, which keeps its default, but an explicit JSON null
                    // throws instead of being passed on.
                    plans = listOfPLYPlanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("plans",
                            "plans", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    conditions = nullablePLYConditionsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every optional property was present: no defaults needed, use the primary constructor
        if (mask0 == 0xffffffc3.toInt()) {
            // Reached when mask0 is 0xffffffc3, with bits 0, 1 and 6 and up still set and bits 2
            // to 5 cleared. The cast of plans holds because bit 4 is cleared only after a non-null
            // read.
            return PLYProduct(
                    id = id ?: throw Util.missingProperty("id", "id", reader),
                    vendorId = vendorId ?: throw Util.missingProperty("vendorId", "vendor_id",
                            reader),
                    name = name,
                    icon = icon,
                    plans = plans as List<PLYPlan>,
                    conditions = conditions
            )
        } else {
            // Example: a body with only id, vendor_id and plans clears bit 4 alone, giving
            // 0xffffffef. name, icon and conditions then take their defaults while plans is used
            // as read. The raw List class stands for List<PLYPlan> because generic arguments are
            // erased in the constructor signature.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PLYProduct> = this.constructorRef ?:
                    PLYProduct::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, PLYImage::class.java,
                    List::class.java, PLYConditions::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // A missing plans is passed as null with bit 4 still set, so the constructor replaces
            // it with the declared default.
            return localConstructor.newInstance(
                    id ?: throw Util.missingProperty("id", "id", reader),
                    vendorId ?: throw Util.missingProperty("vendorId", "vendor_id", reader),
                    name,
                    icon,
                    plans,
                    conditions,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: PLYProduct?
    ) {
        // A null value is rejected with IllegalArgumentException unless this adapter is wrapped
        // with nullSafe().
        requireNotNull(value_) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("vendor_id")
        stringAdapter.toJson(writer, value_.vendorId)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("icon")
        nullablePLYImageAdapter.toJson(writer, value_.icon)
        writer.name("plans")
        listOfPLYPlanAdapter.toJson(writer, value_.plans)
        // conditions is written back under android, matching the key fromJson reads.
        writer.name("android")
        nullablePLYConditionsAdapter.toJson(writer, value_.conditions)
        writer.endObject()
    }
}
