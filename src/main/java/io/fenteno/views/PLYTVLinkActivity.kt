/*
 * newIntent puts the link and title into extras, and onCreate reads them back into two centred
 * text views built in code, title above link.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * On a TV, which has no browser: a paywall's link, written out with its title for the user to
 * open on another device.
 */
class PLYTVLinkActivity : ComponentActivity() {

    companion object {
        /**
         * The extra keys here must match those onCreate reads.
         */
        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYTVLinkActivity::class.java).putExtra("url", url).putExtra("title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        // Title first, at 32, then the link, at 24; TextView sizes are in sp.
        listOf("title" to 32f, "url" to 24f).forEach { (extra, size) ->
            layout.addView(TextView(this).apply {
                // A missing extra gives an empty line.
                text = intent.getStringExtra(extra)
                textSize = size
                gravity = Gravity.CENTER
            })
        }
        setContentView(layout)
    }
}
