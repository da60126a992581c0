/*
 * Plays a video from its URL in a VideoView. A prepared listener turns on looping, mutes the sound
 * when asked and starts playback, and display and hide events start and pause it.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import io.fenteno.views.template.models.Video

/**
 * A video played in a loop from its URL, without sound when it is muted.
 */
class VideoView(context: Context, component: Video) : ChildView<Video>(context, component) {

    override val view = android.widget.VideoView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        val url = component.videoUrl ?: return
        // The listener is registered before setVideoURI, so it is in place when preparation
        // finishes and can start playback on its own.
        view.setOnPreparedListener { player ->
            player.isLooping = true
            // A null isMuted keeps the sound on.
            if (component.isMuted == true) player.setVolume(0f, 0f)
            view.start()
        }
        view.setVideoURI(Uri.parse(url))
    }

    override fun onDisplayed() {
        super.onDisplayed()
        // Without a URL there is nothing to start, so only the base handling runs.
        if (component.videoUrl != null) view.start()
    }

    override fun onHidden() {
        super.onHidden()
        view.pause()
    }
}
