package com.fenroro.connect

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.fenroro.connect.ui.call.await
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// What a user sees and taps on a screen.

/** The shown views under this one that are [T]s and that [accept] takes, in layout order. */
inline fun <reified T : View> View.shown(noinline accept: (T) -> Boolean = { true }): List<T> = allShown(this).filterIsInstance<T>().filter(accept)

/**
 * A view that is not shown hides its whole subtree, so recursion stops there; each view comes
 * before its children, depth first, which is layout order.
 */
fun allShown(view: View): List<View> = if (!view.isShown) emptyList() else
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allShown(g.getChildAt(it)) } } ?: emptyList())

/** The texts shown under this view. */
fun View.texts(): List<String> = shown<TextView>().mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }

/** Taps what shows [text]: the view itself, or the row or button around it that takes the tap. */
fun View.tap(text: String) {
    var view: View = shown<TextView> { it.text?.toString() == text }.firstOrNull() ?: error("No \"$text\" among ${texts()}")
    // Climbs from the text to the nearest ancestor that has a click listener or is clickable.
    while (!view.hasOnClickListeners() && !view.isClickable) {
        val parent = view.parent as? View ?: error("Nothing takes a tap on \"$text\"")
        // A list row takes a tap through its AdapterView's item click, not through a listener of
        // its own.
        if (parent is AdapterView<*>) {
            val position = parent.getPositionForView(view)
            parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
            return
        }
        view = parent
    }
    view.performClick()
}

/** The window of the dialog in front, once it shows [text]. */
fun dialog(text: String): View {
    // Waits until the dialog shows the text, because it may open only after a network reply; until
    // then the latest dialog can be an earlier one.
    await { ShadowDialog.getLatestDialog()?.window?.decorView?.texts()?.contains(text) == true }
    return ShadowDialog.getLatestDialog().window!!.decorView
}

/** The content of the popup (a menu) in front, once it shows. */
fun popup(): View {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // The popup may show after the tap returns, so this waits until its content has text.
    await { app.latestPopupWindow?.contentView?.texts()?.isNotEmpty() == true }
    return app.latestPopupWindow.contentView
}

/** Opens the drawer (at once: Robolectric draws no frames to slide it) and taps [text] in it. */
fun Activity.tapInTheDrawer(text: String) {
    // false opens the drawer with no animation.
    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
    window.decorView.tap(text)
}
