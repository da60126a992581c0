/*
 * newIntent puts the link and title into extras, and onCreate shows the title in the window and
 * loads the link in a WebView built in code.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/**
 * Shows a paywall's link in a web view, under its title.
 */
class PLYWebViewActivity : ComponentActivity() {

    companion object {
        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYWebViewActivity::class.java).putExtra("url", url).putExtra("title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        val webView = WebView(this)
        // Links that the page opens stay in this view
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // Without a link, the view stays blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
