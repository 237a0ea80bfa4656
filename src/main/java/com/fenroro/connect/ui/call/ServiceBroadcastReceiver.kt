/*
 * Handles broadcasts aimed at the video chat activity. For the change-call action it starts the
 * call service if needed and binds it after a delay. It also clears the chat list and reloads the
 * appointment detail and messages through the activity's view model.
 */
package com.fenroro.connect.ui.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import com.fenroro.connect.extension.isMyServiceRunning
import com.fenroro.connect.extension.toast
import com.fenroro.connect.ui.call.service.WebRtcService

internal class ServiceBroadcastReceiver(private val activity: VideoChatActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        activity.runOnUiThread { activity.toast("Last Meeting Closed...") }
        Log.d("VideoChatActivity", "ServiceBroadcast Action - ${intent.action}")
        when (intent.action) {
            "com.fenroro.connect.CHANGE_CALL_SERVICE" -> {
                // Start and bind run one second later on this thread's looper, after the list
                // reset and both fetches below have been issued.
                Handler().postDelayed({
                    if (!activity.isMyServiceRunning(WebRtcService::class.java)) {
                        WebRtcService.startService(activity, activity.bundle)
                    }
                    WebRtcService.bindService(activity, activity.serviceConnection)
                }, 1000)
                // The list is emptied before refetching, so reloaded messages are not added on top
                // of the old ones.
                activity.mChatAdapter.removeAll()
                activity.viewModel.fetchAppointmentDetail(activity.appointmentId)
                activity.viewModel.fetchAppointmentMessages(activity.appointmentId)
            }
        }
    }
}
