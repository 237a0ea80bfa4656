package com.fenroro.connect.utils

import android.app.Activity
import android.os.Build
import android.view.View

object StyleUtil {

    /**
     * Light mode draws dark status bar icons, for light toolbars; only from API 23, where the
     * flag exists.
     */
    @Suppress("DEPRECATION")
    fun statusBarLightMode(activity: Activity, light: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decorView = activity.window.decorView
        val flags = decorView.systemUiVisibility
        // Only the light-status-bar bit changes; the other flags are kept.
        decorView.systemUiVisibility = if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
    }
}
