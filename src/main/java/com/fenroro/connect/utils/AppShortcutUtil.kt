/*
 * Manages the app's launcher shortcuts. One call publishes a single dynamic shortcut that opens
 * the appointment form with its own action. The other call clears all dynamic shortcuts. Both
 * fetch ShortcutManager and do nothing when it is null. Any exception is printed and recorded to
 * Crashlytics rather than rethrown.
 */
package com.fenroro.connect.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.R
import com.fenroro.connect.ui.form.AppointmentFormActivity

object AppShortcutUtil {

    fun addAppointmentShortcut(context: Context) {
        try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            // The id "book_appointment" names this shortcut to the system. The short label is
            // fixed text, while the long label comes from a string resource.
            val builder = ShortcutInfo.Builder(context, "book_appointment")
                .setShortLabel("Book Appointment")
                .setLongLabel(context.getString(R.string.activity_title_book_an_appointment))
                .setIcon(
                    Icon.createWithResource(
                        context,
                        R.drawable.shortcut_add_button
                    )
                )

            val intent = Intent(context, AppointmentFormActivity::class.java).apply {
                // ShortcutInfo.Builder rejects an intent with no action, so this action must stay
                // set for build() to succeed.
                action = "com.fenroro.connect.BOOK_AN_APPOINTMENT"
            }

            val shortcut = builder.setIntent(intent)
                .build()

            // Assigning the list replaces every existing dynamic shortcut, so after this call this
            // one shortcut is the only dynamic one.
            shortcutManager?.dynamicShortcuts = listOf(shortcut)

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun removeAllShortcuts(context: Context) {
        try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            shortcutManager?.removeAllDynamicShortcuts()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
