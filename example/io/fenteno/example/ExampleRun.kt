/*
 * A Robolectric test that builds ExampleActivity and pumps the main looper until the paywall
 * reports its load. It fails if no report comes within ten seconds or if the report is false. It
 * then reads the paywall through PLYViewController.current and walks the visible view tree for
 * labels and selected components. Last, it draws the decor view into a bitmap, writes it as a PNG
 * and tears the activity down.
 */
package io.fenteno.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.ext.ComponentState
import io.fenteno.views.template.PLYViewController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Runs the example under Robolectric: `mvn -B test -Dtest=ExampleRun`. It prints what the paywall
 * shows, the texts of its labels and which components are selected, and saves a picture of it in
 * target/example.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class ExampleRun {

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + 10_000
        while (controller.get().loaded == null) {
            check(System.currentTimeMillis() < end) { "The paywall did not show" }
            // Idling the main looper runs the callbacks that background work posted to it. The
            // sleep gives the IO threads real time between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        check(controller.get().loaded == true) { "The paywall failed to load" }
        val presentation = PLYViewController.current!!
        println("Paywall ${presentation.presentation.vendorId} (placement ${presentation.presentation.placementVendorId})")
        val root = controller.get().window.decorView
        root.shown().filterIsInstance<TextView>().forEach { println("  label: ${it.text}") }
        // Each container's children plus the container itself. distinct makes a view reached twice
        // print once.
        presentation.containers.flatMap { it.children + it }.distinct()
            .filter { it.component.state == ComponentState.selected }
            .forEach { view ->
                val texts = view.componentView.shown().filterIsInstance<TextView>().joinToString(" / ") { it.text }
                println("  selected: ${view.component.type} ${view.component.action?.planVendorId ?: ""} [$texts]")
            }

        // Drawn at the decor view's laid-out size, which follows from the w360dp-h720dp qualifier.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/example.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")
        controller.pause().stop().destroy()
    }

    /**
     * A view that is not shown (it or an ancestor is not visible, or it is detached) yields
     * nothing, and its subtree is skipped. Otherwise the view comes first, then its children's
     * shown views in child order.
     */
    private fun View.shown(): List<View> = if (!isShown) listOf() else listOf(this) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).shown() } } ?: listOf())
}
