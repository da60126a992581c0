/*
 * Holds helpers shared by the template views: dp conversion, color parsing with a fallback, style
 * size strings turned into layout sizes, and the choice of a FentenoView for each component model,
 * which getComponentView also sets up.
 */
package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.fenteno.views.template.FentenoView
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LoaderView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.SeparatorView
import io.fenteno.views.template.children.SpacerView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.FrameView
import io.fenteno.views.template.containers.ScrollView
import io.fenteno.views.template.containers.StackView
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
import kotlin.math.roundToInt

/** Density-independent pixels to pixels. */
val Float.px: Float
    get() = this * Resources.getSystem().displayMetrics.density

/**
 * Uses the system display metrics, not a context's, and rounds: 16 at density 2.625 gives 42.
 */
fun px(value: Int): Int = value.toFloat().px.roundToInt()

/** "#RRGGBB" or "#AARRGGBB", else [default]. */
fun String?.parseColor(default: Int): Int = try {
    // Color.parseColor also accepts some color names such as "red".
    if (this == null) default else Color.parseColor(this)
} catch (e: IllegalArgumentException) {
    // A malformed string such as "#12" gives default.
    default
}

/**
 * Both functions would compile to parseColor(String, int) on the JVM, so this one needs its own
 * JVM name.
 */
@JvmName("parseColorOf")
fun parseColor(color: String?, default: Int): Int = color.parseColor(default)

/**
 * A size of a style: a number of dp, "fill" for the parent's, "fit" for the content's, else
 * [default].
 */
fun View.computeWidth(width: String?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Int = computeSize(width, default)

/**
 * Unlike computeWidth, the caller must give default.
 */
fun View.computeHeight(height: String?, default: Int): Int = computeSize(height, default)

/**
 * "fill" gives MATCH_PARENT, "fit" WRAP_CONTENT, and "24" gives 24 dp (63 px at density 2.625);
 * any other text, such as "auto", gives default.
 */
private fun computeSize(size: String?, default: Int): Int = when (size) {
    null -> default
    "fill" -> ViewGroup.LayoutParams.MATCH_PARENT
    "fit" -> ViewGroup.LayoutParams.WRAP_CONTENT
    else -> size.toFloatOrNull()?.px?.roundToInt() ?: default
}

/** The view of [component], set up in this group; null for a type that has none. */
fun ViewGroup.getComponentView(component: Component): FentenoView<*>? {
    // A component type not listed gives null, and nothing is set up.
    val componentView = when (component) {
        is Stack -> StackView(context, component)
        is Frame -> FrameView(context, component)
        is Scroll -> ScrollView(context, component)
        is Carousel -> CarouselView(context, component)
        is Label -> LabelView(context, component)
        is Image -> ImageView(context, component)
        is Video -> VideoView(context, component)
        is Lottie -> LottieView(context, component)
        is Spacer -> SpacerView(context, component)
        is Separator -> SeparatorView(context, component)
        is Loader -> LoaderView(context, component)
        else -> null
    }
    // setup only sizes, wires and draws the view; it does not add it to this group, so the caller
    // must add componentView.
    componentView?.setup(parent = this)
    return componentView
}
