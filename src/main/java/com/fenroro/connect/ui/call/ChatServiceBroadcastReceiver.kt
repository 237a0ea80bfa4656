/*
 * Handles two broadcasts scoped to the open appointment. A new-message notice fetches that single
 * message and inserts it into the chat list, scrolling to the top. A delete notice removes a
 * message from the adapter by its ID. Both action strings embed activity.appointmentId, and the
 * appointment_id extra is checked against it a second time.
 */
package com.fenroro.connect.ui.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.utils.DateTimeUtil

class ChatServiceBroadcastReceiver(private val activity: VideoChatActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val broadcastAction = intent.action
        Log.d("VideoChatActivity", "ServiceBroadcast Action - $broadcastAction")
        // Broadcasts without extras are ignored, since both branches read their IDs from them.
        val extras = intent.extras ?: return

        if (broadcastAction == "com.fenroro.connect.CHAT_SERVICE." + activity.appointmentId) {
            val appointmentId = extras.getInt("appointment_id")
            val messageId = extras.getInt("appointment_message_id")
            // getInt returns 0 for a missing key, so a missing or different appointment ID drops
            // the broadcast.
            if (appointmentId != activity.appointmentId) return

            activity.viewModel.fetchAppointmentMessage(appointmentId, messageId) { resource ->
                if (resource.status == Status.SUCCESS) {
                    // The adapter update and the scroll are queued with rvChat.post rather than
                    // run directly in the fetch callback.
                    activity.rvChat.post {
                        val result = resource.data!!
                        // makeChain receives today's date as dd MMM yyyy and the adapter's first
                        // item, or null when the list is empty.
                        result.makeChain(
                            DateTimeUtil.getTodayDate("dd MMM yyyy"),
                            if (activity.mChatAdapter.itemCount > 0) activity.mChatAdapter.list[0] else null
                        )
                        activity.mChatAdapter.addMessage(result)
                        activity.rvChat.scrollToPosition(0)
                    }
                }
            }
        } else if (broadcastAction == "com.fenroro.connect.DELETE_CHAT." + activity.appointmentId) {
            val appointmentId = extras.getInt("appointment_id")
            val deleteMessageId = extras.getInt("delete_message")
            if (appointmentId != activity.appointmentId) return
            activity.mChatAdapter.deleteMessage(deleteMessageId)
        }
    }
}
