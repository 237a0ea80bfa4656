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
 * each activity it starts, on a device that has an Android id.
 */
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    val front: Activity? get() = controllers.map { it.get() }.lastOrNull { !it.isFinishing }

    fun launch(): AppHost {
        giveDeviceAnId(app)
        FirebaseApp.initializeApp(app)
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return this
    }

    private fun start(intent: Intent) {
        val component = intent.component ?: return // the system's: a permission request, a chooser
        controllers.lastOrNull { !it.get().isFinishing }?.pause()?.stop()
        val activity = Class.forName(component.className).asSubclass(Activity::class.java)
        controllers += Robolectric.buildActivity(activity, intent).setup()
    }

    /**
     * Runs the main looper, and starts what the app asks for, until the screen stays the same for
     * three seconds or the time is up.
     */
    fun settle(timeout: Duration = Duration.ofSeconds(30)): Activity {
        val end = System.currentTimeMillis() + timeout.toMillis()
        var last = ""
        var stable = 0
        while (stable < 30 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                start(next)
                stable = 0
                continue
            }
            val top = controllers.lastOrNull()
            if (top != null && top.get().isFinishing) {
                close(top)
                stable = 0
                continue
            }
            val screen = "${front?.javaClass?.name} ${texts()}"
            if (screen == last) stable++ else stable = 0
            last = screen
        }
        return front!!
    }

    /** A finished activity goes; the one below gets its result, where it asked for one, and comes back. */
    private fun close(done: ActivityController<out Activity>) {
        controllers.remove(done)
        done.pause().stop().destroy()
        val below = controllers.lastOrNull { !it.get().isFinishing } ?: return
        val activity = done.get()
        runCatching { shadowOf(below.get()).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent) }
        below.restart().resume()
    }

    /** The texts the front screen shows. */
    fun texts(): List<String> = front?.window?.decorView?.let { collectTexts(it) }.orEmpty()

    private fun collectTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
