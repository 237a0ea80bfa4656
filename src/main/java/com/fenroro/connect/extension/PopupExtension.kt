/*
 * Makes an AppCompat PopupMenu draw item icons by reaching its private mPopup field through
 * reflection and calling setForceShowIcon(true); any failure is only logged.
 */
package com.fenroro.connect.extension

import android.util.Log

import androidx.appcompat.widget.PopupMenu

/**
 * Kotlin Extension Functions for Popup
 */

fun PopupMenu.setForceIconShow() {
    try {
        val field = PopupMenu::class.java.getDeclaredField("mPopup")
        field.isAccessible = true
        val popup = field.get(this)
        popup.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java).invoke(popup, true)
    } catch (e: Exception) {
        Log.e("Main", "Error showing menu icons.", e)
    }
}
