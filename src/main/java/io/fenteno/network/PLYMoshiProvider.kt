/*
 * Provides one shared Moshi instance set up for the library's JSON. Template components are chosen
 * by their "type" label, several enums accept unknown values, and the remaining Kotlin classes
 * fall back to reflection. The instance is built on first access and reused afterwards.
 */
package io.fenteno.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.Direction
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.StoreType
import io.fenteno.ext.Type
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Loader
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video

internal object PLYMoshiProvider {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first callers all receive the same
     * instance.
     */
    val moshi: Moshi by lazy { buildMoshi() }

    /**
     * Moshi checks adapters in the order they were added, so the component factory and the enum
     * adapters take precedence over the reflective factory added last.
     */
    private fun buildMoshi(): Moshi {
        // Both the "hstack" and "vstack" labels decode to Stack, and any unlisted label yields the
        // one Spacer instance created here. Each enum adapter maps an unrecognized string to its
        // fallback; for example, a Direction value of "diagonal" becomes Direction.vertical.
        // nullSafe lets a JSON null decode to null instead of failing.
        return Moshi.Builder()
            // Component subtypes keyed by the "type" field, with Spacer as the default
            .add(
                PolymorphicJsonAdapterFactory.of(Component::class.java, "type")
                    .withSubtype(Stack::class.java, "hstack")
                    .withSubtype(Stack::class.java, "vstack")
                    .withSubtype(Frame::class.java, "zstack")
                    .withSubtype(Scroll::class.java, "scroll")
                    .withSubtype(Carousel::class.java, "carousel")
                    .withSubtype(Video::class.java, "video")
                    .withSubtype(Image::class.java, "image")
                    .withSubtype(Lottie::class.java, "lottie")
                    .withSubtype(Label::class.java, "label")
                    .withSubtype(Spacer::class.java, "spacer")
                    .withSubtype(Loader::class.java, "loader")
                    .withSubtype(Separator::class.java, "separator")
                    .withDefaultValue(Spacer())
            )
            // Enum adapters with fallback defaults for unknown JSON values
            .add(ActionType::class.java, EnumJsonAdapter.create(ActionType::class.java).withUnknownFallback(ActionType.select_plan).nullSafe())
            .add(ComponentState::class.java, EnumJsonAdapter.create(ComponentState::class.java).withUnknownFallback(ComponentState.normal).nullSafe())
            .add(Type::class.java, EnumJsonAdapter.create(Type::class.java).withUnknownFallback(Type.vstack).nullSafe())
            .add(Direction::class.java, EnumJsonAdapter.create(Direction::class.java).withUnknownFallback(Direction.vertical).nullSafe())
            .add(PLYReceiptStatus::class.java, EnumJsonAdapter.create(PLYReceiptStatus::class.java).withUnknownFallback(PLYReceiptStatus.VERIFYING).nullSafe())
            .add(DistributionType::class.java, EnumJsonAdapter.create(DistributionType::class.java).withUnknownFallback(DistributionType.UNKNOWN).nullSafe())
            .add(PLYPlanUpdatePolicy::class.java, EnumJsonAdapter.create(PLYPlanUpdatePolicy::class.java).withUnknownFallback(PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION).nullSafe())
            .add(StoreType::class.java, EnumJsonAdapter.create(StoreType::class.java).withUnknownFallback(StoreType.NONE).nullSafe())
            // Classes without a generated adapter are read by reflection
            .add(KotlinJsonAdapterFactory())
            .build()
    }
}
