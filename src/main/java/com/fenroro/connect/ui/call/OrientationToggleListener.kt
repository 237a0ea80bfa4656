/*
 * Switches the activity between landscape and portrait on each click, reading the current
 * orientation from the button's resources.
 */
package com.fenroro.connect.ui.call

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton

class OrientationToggleListener(private val button: AppCompatImageButton, private val activity: VideoChatActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        button.resources.run {
            // Any orientation other than portrait, undefined included, requests portrait.
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
