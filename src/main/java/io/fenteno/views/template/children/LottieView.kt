/*
 * Plays a Lottie animation from the component's URL. Scale type and repeat mode are set in setup
 * before loading starts, and display and hide events resume and pause playback.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import io.fenteno.views.template.models.Lottie

/**
 * A Lottie animation read from its URL, played once or repeated.
 */
class LottieView(context: Context, component: Lottie) : ChildView<Lottie>(context, component) {

    override val view = LottieAnimationView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // A null zoomToFill or repeat counts as false: the animation fits and plays once, since a
        // repeatCount of 0 adds no repeats.
        view.scaleType = if (component.zoomToFill == true) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        view.repeatCount = if (component.repeat == true) LottieDrawable.INFINITE else 0
        // With no URL, nothing is loaded or played. The scale type and repeat count set above
        // still apply.
        val url = component.animationUrl ?: return
        view.setAnimationFromUrl(url)
        view.playAnimation()
    }

    override fun onDisplayed() {
        super.onDisplayed()
        // Resuming continues from the frame reached before onHidden paused it.
        view.resumeAnimation()
    }

    override fun onHidden() {
        super.onHidden()
        view.pauseAnimation()
    }
}
