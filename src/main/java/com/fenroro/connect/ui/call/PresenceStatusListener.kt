/*
 * Turns a presence status string into changes on the video chat screen. It updates the status
 * label and, for "Live", starts, restarts or binds the call service. As a (String) -> Unit
 * function object it can be handed over as a plain callback, and all of its work runs on the
 * activity's UI thread.
 */
package com.fenroro.connect.ui.call

import android.content.ServiceConnection
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.fenroro.connect.R
import com.fenroro.connect.extension.isMyServiceRunning
import com.fenroro.connect.extension.toast
import com.fenroro.connect.ui.call.service.WebRtcService

internal class PresenceStatusListener(private val activity: VideoChatActivity, private val serviceConnection: ServiceConnection)
    : (String) -> Unit {

    override fun invoke(status: String) {
        Log.d("VideoChatActivity", "PresenceStatus - $status")
        // Label and binding updates are posted to the UI thread, since views may only be touched
        // there.
        activity.runOnUiThread {
            when (status) {
                "Live" -> {
                    activity.textCallUserStatus.text = activity.getString(R.string.label_live)
                    // Once the call is answered, a running service is unbound and restarted with
                    // the change-call action instead of being bound again.
                    if (activity.isAnswered) {
                        if (activity.isMyServiceRunning(WebRtcService::class.java)) {
                            // restart the running call service with the change-call action
                            activity.unbindService()
                            val intent = Intent(activity, WebRtcService::class.java)
                            intent.action = "com.fenroro.connect.CHANGE_CALL_SERVICE"
                            ContextCompat.startForegroundService(activity, intent)
                        } else {
                            WebRtcService.startService(activity, activity.bundle)
                            WebRtcService.bindService(activity, serviceConnection)
                        }
                    } else {
                        // Before answering, the service is started only if it is absent, then
                        // bound either way, so a running service is not started twice.
                        if (!activity.isMyServiceRunning(WebRtcService::class.java)) {
                            WebRtcService.startService(activity, activity.bundle)
                        }
                        WebRtcService.bindService(activity, serviceConnection)
                    }
                }
                else -> {
                    // Any status other than "Live" shows the last appointment status, or the
                    // offline label when that is null.
                    activity.textCallUserStatus.text = activity.lastApptStatus ?: activity.getString(R.string.label_offline)
                    if (activity.isAnswered) {
                        activity.toast("Call disconnected")
                    }
                }
            }
        }
    }
}
