package com.fenroro.connect

import android.graphics.Bitmap
import android.graphics.Canvas
import com.fenroro.stubs.api.ApiServer
import com.fenroro.stubs.pubnub.PubNubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (not a test: run it with
 * `mvn -B test -Dtest=AppStart`): the stand-in servers come up, the launcher activity starts and
 * the screen settles; it prints the activity in front and its texts, and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {
    @Test
    fun start() {
        val api = ApiServer.start()
        // The PubNub server takes the port after the colon of PUBNUB_ORIGIN: an origin of
        // "localhost:18081" gives 18081.
        val pubNub = PubNubServer.start(BuildConfig.PUBNUB_ORIGIN.substringAfter(':').toInt())
        try {
            val host = AppHost().launch()
            val activity = host.settle()
            println("In front: ${activity.javaClass.name}")
            host.texts().forEach { println("  $it") }
            val view = activity.window.decorView
            // Drawing needs the NATIVE graphics mode set on the class; the bitmap takes the decor
            // view's laid-out size, fixed by the w360dp-h640dp qualifiers.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screenshot.png")
        } finally {
            // Stopped in the reverse order of starting, even when the launch or the drawing
            // throws.
            pubNub.stop()
            api.stop()
        }
    }
}
