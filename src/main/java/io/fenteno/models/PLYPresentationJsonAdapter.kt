/*
 * Converts PLYPresentation objects to and from JSON objects, mapping snake_case keys to its
 * fifteen constructor properties through delegate adapters fetched once from the Moshi instance.
 * fromJson reads keys in any order into local variables and clears one bit of a mask for each
 * optional property it sees. It then builds the object through the primary constructor when every
 * optional key was present. Otherwise it uses a reflectively found constructor that takes the
 * mask, so unset properties keep their declared defaults. That constructor is looked up once and
 * cached in a volatile field shared by all calls, and toJson writes every property back under the
 * same keys in a fixed order.
 */
package io.fenteno.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import io.fenteno.views.template.models.Component

import java.lang.reflect.Constructor

/**
 * The Moshi instance is used only to fetch the delegate adapters while the fields below are
 * initialised; it is not kept.
 */
class PLYPresentationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PLYPresentation>() {
    /**
     * Key order fixes the index selectName returns, so case N in fromJson is the Nth name here,
     * and bit N of the mask belongs to the same property. Bit 0 (id) is never cleared. Inserting
     * or reordering a name shifts every index and mask constant below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id",
            "vendor_id", "background_color", "close_button_color", "default_plan_vendor_id",
            "default_presentation_vendor_id", "is_close_button_visible", "language",
            "root_component", "ab_test_id", "ab_test_variant_id", "ab_test_variant_vendor_id",
            "ab_test_vendor_id", "placement_id", "placement_vendor_id")

    /**
     * Serves only id, and fromJson turns a JSON null from it into an exception rather than passing
     * it on.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    /**
     * One nullable adapter serves all twelve optional string keys.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "vendorId")

    /**
     * Requests the boxed Boolean class so that a JSON null can come back as null instead of
     * needing a primitive value.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "isCloseButtonVisible")

    /**
     * Decodes the nested root_component object into a Component, and a JSON null yields null.
     */
    private val nullableComponentAdapter: JsonAdapter<Component?> =
            moshi.adapter(Component::class.java, emptySet(), "root")

    @Volatile
    private var constructorRef: Constructor<PLYPresentation>? = null

    /**
     * Capacity 37 equals the label's length (21 + 15 + 1 characters), so the builder never has to
     * grow.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("PLYPresentation").append(')') }

    /**
     * Throws when the input is not an object, when id is absent or JSON null, or when a delegate
     * adapter fails. Unknown keys are skipped, and a repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): PLYPresentation {
        var id: String? = null
        var vendorId: String? = null
        var backgroundColor: String? = null
        var closeButtonColor: String? = null
        var defaultPlanVendorId: String? = null
        var defaultPresentationVendorId: String? = null
        var isCloseButtonVisible: Boolean? = null
        var language: String? = null
        var root: Component? = null
        var abTestId: String? = null
        var abTestVariantId: String? = null
        var abTestVariantVendorId: String? = null
        var abTestVendorId: String? = null
        var placementId: String? = null
        var placementVendorId: String? = null
        // Starts with all 32 bits set. A bit still set at the end means the matching property was
        // never read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName compares the current key with options and consumes it, returning its
            // index. For an unknown key it returns -1 without consuming it.
            when (reader.selectName(options)) {
                0 -> {
                    // id has no mask bit to clear because it is required, so an explicit JSON null
                    // throws instead of falling back to a default.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    vendorId = nullableStringAdapter.fromJson(reader)
                    // Clearing bit 1 records that vendor_id was present even when its value is
                    // JSON null, so null is passed rather than the default. Every later case
                    // clears bit N for index N the same way.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    backgroundColor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    closeButtonColor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    defaultPlanVendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    defaultPresentationVendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    isCloseButtonVisible = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    language = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    // root_component is parsed recursively by the Component adapter, and bit 8
                    // marks it as present.
                    root = nullableComponentAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    abTestId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    abTestVariantId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    abTestVariantVendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    abTestVendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    placementId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    placementVendorId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                -1 -> {
                    // Both calls are needed: the name was not consumed by selectName, and
                    // skipValue drops the whole value, nested objects included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every optional property was present: no defaults needed, use the primary constructor
        if (mask0 == 0xffff8001.toInt()) {
            // Reached when mask0 is 0xffff8001, meaning all fourteen optional keys cleared bits 1
            // to 14 while bit 0 and bits 15 and up stay set.
            return PLYPresentation(
                    id = id ?: throw Util.missingProperty("id", "id", reader),
                    vendorId = vendorId,
                    backgroundColor = backgroundColor,
                    closeButtonColor = closeButtonColor,
                    defaultPlanVendorId = defaultPlanVendorId,
                    defaultPresentationVendorId = defaultPresentationVendorId,
                    isCloseButtonVisible = isCloseButtonVisible,
                    language = language,
                    root = root,
                    abTestId = abTestId,
                    abTestVariantId = abTestVariantId,
                    abTestVariantVendorId = abTestVariantVendorId,
                    abTestVendorId = abTestVendorId,
                    placementId = placementId,
                    placementVendorId = placementVendorId
            )
        } else {
            // Example: input with only id and language clears bit 7 alone, leaving mask0 at
            // 0xffffff7f. The constructor receiving this mask substitutes the default for each
            // optional property whose bit is still set and takes language as read.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PLYPresentation> = this.constructorRef ?:
                    PLYPresentation::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Boolean::class.javaObjectType, String::class.java,
                    Component::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        // Stores the constructor so that later calls skip the reflective lookup.
                        this.constructorRef = it
                    }
            // Arguments follow the parameter list given to getDeclaredConstructor: the fifteen
            // values, then the mask, then null for the trailing marker parameter.
            return localConstructor.newInstance(
                    id ?: throw Util.missingProperty("id", "id", reader),
                    vendorId,
                    backgroundColor,
                    closeButtonColor,
                    defaultPlanVendorId,
                    defaultPresentationVendorId,
                    isCloseButtonVisible,
                    language,
                    root,
                    abTestId,
                    abTestVariantId,
                    abTestVariantVendorId,
                    abTestVendorId,
                    placementId,
                    placementVendorId,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: PLYPresentation?
    ) {
        // A null value is rejected with IllegalArgumentException, so callers needing null output
        // must wrap this adapter with nullSafe().
        requireNotNull(value_) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
        writer.beginObject()
        // Properties are written in the order of options under the same keys fromJson reads. A
        // null property appears as JSON null only when the writer is set to serialize nulls.
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("vendor_id")
        nullableStringAdapter.toJson(writer, value_.vendorId)
        writer.name("background_color")
        nullableStringAdapter.toJson(writer, value_.backgroundColor)
        writer.name("close_button_color")
        nullableStringAdapter.toJson(writer, value_.closeButtonColor)
        writer.name("default_plan_vendor_id")
        nullableStringAdapter.toJson(writer, value_.defaultPlanVendorId)
        writer.name("default_presentation_vendor_id")
        nullableStringAdapter.toJson(writer, value_.defaultPresentationVendorId)
        writer.name("is_close_button_visible")
        nullableBooleanAdapter.toJson(writer, value_.isCloseButtonVisible)
        writer.name("language")
        nullableStringAdapter.toJson(writer, value_.language)
        writer.name("root_component")
        nullableComponentAdapter.toJson(writer, value_.root)
        writer.name("ab_test_id")
        nullableStringAdapter.toJson(writer, value_.abTestId)
        writer.name("ab_test_variant_id")
        nullableStringAdapter.toJson(writer, value_.abTestVariantId)
        writer.name("ab_test_variant_vendor_id")
        nullableStringAdapter.toJson(writer, value_.abTestVariantVendorId)
        writer.name("ab_test_vendor_id")
        nullableStringAdapter.toJson(writer, value_.abTestVendorId)
        writer.name("placement_id")
        nullableStringAdapter.toJson(writer, value_.placementId)
        writer.name("placement_vendor_id")
        nullableStringAdapter.toJson(writer, value_.placementVendorId)
        writer.endObject()
    }
}
