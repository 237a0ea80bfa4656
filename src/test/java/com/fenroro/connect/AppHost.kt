package com.fenroro.connect

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Runs the app as its host does: the manifest's Firebase provider, the launcher activity, then
 * each of its activities it starts, on a device that has an Android id.
 */
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    /**
     * The launcher intent comes from the manifest.
     */
    private val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * Finishing activities are passed over.
     */
    val front: Activity? get() = controllers.map { it.get() }.lastOrNull { !it.isFinishing }

    /** What the app asked of other apps (a gallery, a browser, a dialler), oldest first: the test plays those apps. */
    val outside = mutableListOf<Intent>()

    /** Starts the launcher activity, with [extras] as a push tapped in the tray hands them on. */
    fun launch(vararg extras: Pair<String, String>): AppHost {
        giveDeviceAnId(app)
        // Does what the manifest's Firebase provider does at process start, before any activity
        // asks for Firebase.
        FirebaseApp.initializeApp(app)
        start(Intent(launcher).apply { extras.forEach { putExtra(it.first, it.second) } })
        return this
    }

    private fun start(intent: Intent) {
        // The activity underneath is paused and stopped, as it would be on a device.
        controllers.lastOrNull { !it.get().isFinishing }?.pause()?.stop()
        // Only intents with an explicit component reach here; other apps' intents go to outside.
        val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controllers += Robolectric.buildActivity(activity, intent).setup()
    }

    /**
     * Runs the main looper, and starts what the app asks for, until the screen stays the same for
     * three seconds or the time is up (the first start in a JVM, on a busy machine, takes half a minute).
     */
    fun settle(timeout: Duration = Duration.ofSeconds(60)): Activity {
        val end = System.currentTimeMillis() + timeout.toMillis()
        var last = ""
        var stable = 0
        // 30 unchanged rounds of 100 ms make the three seconds.
        while (stable < 30 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives background threads time to post their results.
            Thread.sleep(50)
            // the shadow hands the newest first: a stack of activities (TaskStackBuilder) starts from its bottom
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            started.forEach { if (it.component?.packageName == app.packageName) start(it) else outside += it }
            // A finished activity is closed only in a round where nothing new was started.
            val top = controllers.lastOrNull()?.takeIf { started.isEmpty() && it.get().isFinishing }
            top?.let(::close)
            val screen = "${front?.javaClass?.name} ${texts()}"
            // the launcher's splash waits on its own threads (the configuration, the welcome image) until it hands on
            val splash = front?.componentName == launcher.component
            // While the splash is in front, the screen never counts as settled.
            stable = if (screen == last && started.isEmpty() && top == null && !splash) stable + 1 else 0
            last = screen
        }
        // Throws when every activity has finished.
        return front!!
    }

    /** The user turns the device: the front activity is made anew, keeping its saved state and view models. */
    fun rotate(): Activity {
        controllers.last { !it.get().isFinishing }.recreate()
        return settle()
    }

    /** A finished activity goes; the one below gets its result, where it asked for one, and comes back. */
    private fun close(done: ActivityController<out Activity>) {
        controllers.remove(done)
        done.pause().stop().destroy()
        val below = controllers.lastOrNull { !it.get().isFinishing } ?: return
        val activity = done.get()
        // runCatching skips the result when no request of the activity below matches; that
        // activity still comes back.
        runCatching { shadowOf(below.get()).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent) }
        below.restart().resume()
    }

    /** The texts the front screen shows. */
    fun texts(): List<String> = front?.window?.decorView?.let { collectTexts(it) }.orEmpty()

    private fun collectTexts(view: View): List<String> = when {
        // Hidden views and their children give no texts.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
