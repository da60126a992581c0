/*
 * Loads an image component's picture from its URL and sets the bitmap on an ImageView. The
 * download runs on the IO dispatcher inside a coroutine that setup launches. Each draw maps the
 * style's content_mode to a scale type.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.graphics.BitmapFactory
import android.view.ViewGroup
import io.fenteno.ext.PLYLogger
import io.fenteno.views.template.models.Image
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL

/**
 * An image read from its URL; content_mode "fill" crops it to the view, otherwise it fits.
 */
class ImageView(context: Context, component: Image) : ChildView<Image>(context, component) {

    override val view = android.widget.ImageView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // Without a URL the view stays empty and no coroutine is launched.
        val url = component.url ?: return
        launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    // The use block closes the network stream after decoding, even when decoding
                    // throws.
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: IOException) {
                    PLYLogger.e("Unable to load the image $url", e)
                    // A failed read is logged and gives null, so the view is left without an image
                    // instead of failing setup.
                    null
                }
            }
            // This runs after withContext returns, in the launched coroutine's own context rather
            // than on the IO dispatcher.
            bitmap?.let { view.setImageBitmap(it) }
        }
    }

    override fun draw() {
        super.draw()
        // A content_mode other than "fill", including none, gives FIT_CENTER. Setting this on
        // every draw lets a style change between states take effect.
        view.scaleType = if (component.style().contentMode == "fill") android.widget.ImageView.ScaleType.CENTER_CROP
        else android.widget.ImageView.ScaleType.FIT_CENTER
    }
}
