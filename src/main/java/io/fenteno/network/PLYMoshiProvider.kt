package io.fenteno.network

import i.m.a.t_2
import i.m.a.w.a
import i.m.a.w.b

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
     * Built once, on first access; Kotlin's default lazy is synchronized, so concurrent first
     * callers share one instance.
     */
    val moshi: t_2 by lazy { buildMoshi() }

    private fun buildMoshi(): t_2 {
        // Every model decoded through this instance shares these registrations, so changing a
        // default or label changes all of them at once.
        return t_2.b()
            // Component subtypes keyed by the "type" field, with Spacer as the default
            .a(
                b.c(Component::class.java, "type")
                    .f(Stack::class.java, "hstack")
                    .f(Stack::class.java, "vstack")
                    .f(Frame::class.java, "zstack")
                    .f(Scroll::class.java, "scroll")
                    .f(Carousel::class.java, "carousel")
                    .f(Video::class.java, "video")
                    .f(Image::class.java, "image")
                    .f(Lottie::class.java, "lottie")
                    .f(Label::class.java, "label")
                    .f(Spacer::class.java, "spacer")
                    .f(Loader::class.java, "loader")
                    .f(Separator::class.java, "separator")
                    .d(Spacer())
            )
            // Enum adapters with fallback defaults for unknown JSON values
            .b(ActionType::class.java, a.a(ActionType::class.java).d(ActionType.select_plan))
            .b(ComponentState::class.java, a.a(ComponentState::class.java).d(ComponentState.normal))
            .b(Type::class.java, a.a(Type::class.java).d(Type.vstack))
            .b(Direction::class.java, a.a(Direction::class.java).d(Direction.vertical))
            .b(PLYReceiptStatus::class.java, a.a(PLYReceiptStatus::class.java).d(PLYReceiptStatus.VERIFYING))
            .b(DistributionType::class.java, a.a(DistributionType::class.java).d(DistributionType.UNKNOWN))
            .b(PLYPlanUpdatePolicy::class.java, a.a(PLYPlanUpdatePolicy::class.java).d(PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION))
            .b(StoreType::class.java, a.a(StoreType::class.java).d(StoreType.NONE))
            .c()
    }
}
