package com.fenroro.connect.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PhoneUtils {

    /**
     * Opens this app's page in the system settings, where permissions can be granted.
     */
    fun gotoApplicationSetting(activity: Activity) {
        // The package Uri selects this app's page rather than the general settings list.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
