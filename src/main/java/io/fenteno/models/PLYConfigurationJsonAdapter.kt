/*
 * Reads and writes the JSON form of PLYConfiguration, mapping nine snake_case names to its
 * properties. fromJson walks the object once and hands each value to a per-type adapter obtained
 * from Moshi. For each name it sees, it clears one bit of mask0, following the order of the names
 * in options. When all nine were present it calls the constructor directly. Otherwise the mask
 * goes to a cached reflected default-argument constructor, so absent properties take their
 * declared defaults.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PLYConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<PLYConfiguration>() {
    /**
     * Filled lazily on the first incomplete object and shared by later calls. Concurrent first
     * calls may each look it up, and the last write stays.
     */
    @Volatile
    private var constructorRef: Constructor<PLYConfiguration>? = null
    /**
     * A name's position in this list is the index selectName returns. It must match both its when
     * branch and the bit it clears (index n clears 1 shl n), so reordering names means renumbering
     * both.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("receipt_status_polling_frequency",
            "receipt_validation_timeout",
            "policy_downgrade",
            "policy_eqgrade",
            "policy_upgrade",
            "powered_by_fenteno_displayed",
            "promo_codes_enabled",
            "tracked_events",
            "request_limitation_threshold")
    /**
     * The Int and Long fields use non-null primitive adapters, while the other seven are typed as
     * nullable with boxed or reference types.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "receiptStatusPollingFrequency")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "receiptValidationTimeout")
    /**
     * One adapter instance serves all three policy fields.
     */
    private val nullablePLYPlanUpdatePolicyAdapter: JsonAdapter<PLYPlanUpdatePolicy?> =
        moshi.adapter(PLYPlanUpdatePolicy::class.java, emptySet(), "policyDowngrade")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "displayPoweredByFenteno")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "trackedEvents")
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "requestLimitationThreshold")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(")
        append("PLYConfiguration")
        append(')')
    }

    override fun fromJson(reader: JsonReader): PLYConfiguration {
        // The starting values 0 and 0L only ever reach the reflected constructor, where their
        // still-set mask bits make the declared defaults win. The direct call is only taken after
        // both were read.
        var receiptStatusPollingFrequency: Int? = 0
        var receiptValidationTimeout: Long? = 0L
        var policyDowngrade: PLYPlanUpdatePolicy? = null
        var policyEqgrade: PLYPlanUpdatePolicy? = null
        var policyUpgrade: PLYPlanUpdatePolicy? = null
        var displayPoweredByFenteno: Boolean? = null
        var promoCodesEnabled: Boolean? = null
        var trackedEvents: List<String>? = null
        var requestLimitationThreshold: Double? = null
        // Each cleared bit marks a property that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here throws via Util.unexpectedNull instead of being stored. A
                    // duplicate name overwrites the earlier value, and clearing an already-cleared
                    // bit changes nothing.
                    receiptStatusPollingFrequency =
                        intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receiptStatusPollingFrequency", "receipt_status_polling_frequency", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    receiptValidationTimeout =
                        longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receiptValidationTimeout", "receipt_validation_timeout", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    policyDowngrade = nullablePLYPlanUpdatePolicyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    policyEqgrade = nullablePLYPlanUpdatePolicyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    policyUpgrade = nullablePLYPlanUpdatePolicyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    displayPoweredByFenteno = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    promoCodesEnabled = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    trackedEvents = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    requestLimitationThreshold = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // ~0x1ff has the low nine bits cleared, meaning every name appeared. For example, reading
        // only receipt_status_polling_frequency and tracked_events leaves mask0 == ~0x81. The
        // reflected path then runs, and the seven other properties get their defaults.
        if (mask0 == 0x1ff.inv()) {
            // Both casts hold because clear bits 0 and 1 mean those two fields were assigned
            // non-null values.
            return PLYConfiguration(
                receiptStatusPollingFrequency = receiptStatusPollingFrequency as Int,
                receiptValidationTimeout = receiptValidationTimeout as Long,
                policyDowngrade = policyDowngrade,
                policyEqgrade = policyEqgrade,
                policyUpgrade = policyUpgrade,
                displayPoweredByFenteno = displayPoweredByFenteno,
                promoCodesEnabled = promoCodesEnabled,
                trackedEvents = trackedEvents,
                requestLimitationThreshold = requestLimitationThreshold
            )
        }
        // Some properties are missing: use the synthetic constructor so their defaults apply
        val localConstructor: Constructor<PLYConfiguration> = this.constructorRef
            ?: PLYConfiguration::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                Long::class.javaPrimitiveType,
                PLYPlanUpdatePolicy::class.java,
                PLYPlanUpdatePolicy::class.java,
                PLYPlanUpdatePolicy::class.java,
                Boolean::class.javaObjectType,
                Boolean::class.javaObjectType,
                List::class.java,
                Double::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The arguments follow the parameter types looked up above: nine values, then the mask,
        // whose bits above the ninth remain set, then null for the marker.
        return localConstructor.newInstance(receiptStatusPollingFrequency, receiptValidationTimeout,
            policyDowngrade, policyEqgrade, policyUpgrade, displayPoweredByFenteno, promoCodesEnabled,
            trackedEvents, requestLimitationThreshold, mask0, null)
    }

    /**
     * Passes every property, null or not, to its adapter in the same order as options. A null
     * value_ is refused, so callers must wrap this adapter with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: PLYConfiguration?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("receipt_status_polling_frequency")
        intAdapter.toJson(writer, value_.receiptStatusPollingFrequency)
        writer.name("receipt_validation_timeout")
        longAdapter.toJson(writer, value_.receiptValidationTimeout)
        writer.name("policy_downgrade")
        nullablePLYPlanUpdatePolicyAdapter.toJson(writer, value_.policyDowngrade)
        writer.name("policy_eqgrade")
        nullablePLYPlanUpdatePolicyAdapter.toJson(writer, value_.policyEqgrade)
        writer.name("policy_upgrade")
        nullablePLYPlanUpdatePolicyAdapter.toJson(writer, value_.policyUpgrade)
        writer.name("powered_by_fenteno_displayed")
        nullableBooleanAdapter.toJson(writer, value_.displayPoweredByFenteno)
        writer.name("promo_codes_enabled")
        nullableBooleanAdapter.toJson(writer, value_.promoCodesEnabled)
        writer.name("tracked_events")
        nullableListOfStringAdapter.toJson(writer, value_.trackedEvents)
        writer.name("request_limitation_threshold")
        nullableDoubleAdapter.toJson(writer, value_.requestLimitationThreshold)
        writer.endObject()
    }
}
