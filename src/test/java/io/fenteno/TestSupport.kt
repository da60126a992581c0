/*
 * Provides the shared base class and looper helpers for the Robolectric tests. Before each test,
 * StandInsTest clears the library's static state: controller presentations and handlers, event
 * plans and carousels, stored user and configuration, stores, API key and purchase state. It also
 * starts a new local HTTP server, sets fenteno.api.url to its address and loads the store from
 * store.json. Tests then call startLibrary, which blocks until the library is configured. waitFor
 * and idle run the Robolectric main looper in real time, so work on other threads can progress
 * between rounds.
 */
package io.fenteno

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.stubs.StubApiServer
import io.fenteno.stubs.StubStore
import io.fenteno.views.template.PLYViewController
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The same key is given to the server and to Fenteno.start. Requests carrying any other key are
 * answered 401.
 */
const val API_KEY = "test-key"

/**
 * This path is resolved against the working directory of the test run.
 */
val dataDir = File("example/data")

/**
 * Starts the two stand-ins for each test and clears the library's state that outlives a test.
 */
abstract class StandInsTest {
    lateinit var server: StubApiServer
    lateinit var store: StubStore

    @Before
    fun startStandIns() {
        PLYViewController.apply {
            presentations.clear()
            listeners.clear()
            paywallActionHandler = null
            callbackResultHandler = null
            callbackPaywallLoaded = null
            purchaseResult = null
            planToBuy = null
            viewWithAction = null
        }
        PLYEvent.apply {
            selectedPlan = null
            purchasablePlans.clear()
            carousels.clear()
        }
        PLYManager.storage.apply {
            vendorUserId = null
            configuration = null
            products = listOf()
            subscriptions = listOf()
        }
        PLYStoreManager.stores = listOf()
        Fenteno.apiKey = null
        Fenteno.purchaseState.value = State.Unknown
        server = StubApiServer(dataDir, API_KEY)
        // Each test gets a new server on a new port, so this property is set again every time.
        System.setProperty("fenteno.api.url", server.url)
        store = StubStore.fromFile(File(dataDir, "store.json"))
    }

    @After
    fun stopStandIns() {
        // Destroys any presentation still registered before the server it talks to is closed.
        PLYViewController.presentations.values.forEach { it.onDestroy() }
        server.close()
    }

    fun startLibrary(mode: PLYRunningMode = PLYRunningMode.full, userId: String? = null) {
        Fenteno.start(RuntimeEnvironment.getApplication(), API_KEY, listOf(store), mode, userId)
        // Fails with "Timed out waiting" if the library is not configured within 10 s.
        waitFor { PLYManager.isConfigured() }
    }
}

/** Runs the main looper, its clock and the real one, until [condition] holds (10 s at most). */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Each round moves the looper clock 50 ms and runs what falls due in that time. The
        // condition is checked after that, then the deadline, and the thread sleeps 20 ms so other
        // threads can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
    }
}

/** Runs the main looper and its clock for [millis], with as much real time for the other threads. */
fun idle(millis: Long) {
    // At least one round runs for any positive millis. Each round moves the looper clock 50 ms and
    // takes at least 20 ms of real time, so idle(100) runs at most 5 rounds, up to 250 ms on the
    // looper clock.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
