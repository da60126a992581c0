/*
 * Starts the library inside a host activity and adds the "onboarding" paywall over the whole
 * content view. The API server is created with the activity and closed in onDestroy. Its address
 * goes into the system property fenteno.api.url before Fenteno.start is called. The paywall's load
 * callback stores its outcome in loaded, which the run polls.
 */
package io.fenteno.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.fenteno.ext.Fenteno
import io.fenteno.stubs.StubApiServer
import io.fenteno.stubs.StubStore
import java.io.File

/**
 * A host app's activity: it starts the library against the two stand-ins, which answer from the
 * data files of example/data, and shows the paywall of the placement "onboarding".
 */
class ExampleActivity : FragmentActivity() {

    private val data = File("example/data")
    private val server = StubApiServer(data, API_KEY)

    /** Whether the paywall loaded, once it has tried. */
    var loaded: Boolean? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        System.setProperty("fenteno.api.url", server.url)
        Fenteno.start(this, API_KEY, listOf(StubStore.fromFile(File(data, "store.json"))))
        val paywall = Fenteno.presentationFragment(placementVendorId = "onboarding", onLoaded = { loaded = it })
        // presentationFragment is declared nullable, hence the assertion. commit() schedules the
        // transaction, so the fragment attaches when the main looper next runs.
        supportFragmentManager.beginTransaction().add(android.R.id.content, paywall!!).commit()
    }

    override fun onDestroy() {
        server.close()
        super.onDestroy()
    }

    companion object {
        const val API_KEY = "example-key"
    }
}
