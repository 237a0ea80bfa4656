package com.fenroro.connect.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object NetworkUtil {

    /**
     * Opens the link in the browser; a link without a scheme is taken as http. An empty link or a
     * device without a browser gets a toast instead.
     */
    fun openChromeBrowser(activity: Activity, url: String?) {
        if (url.isNullOrBlank()) {
            Toast.makeText(activity, "Invalid link", Toast.LENGTH_SHORT).show()
            return
        }
        val link = if (url.contains("://")) url.trim() else "http://${url.trim()}"
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No browser found", Toast.LENGTH_SHORT).show()
        }
    }
}
