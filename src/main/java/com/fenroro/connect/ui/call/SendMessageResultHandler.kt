/*
 * Handles the result of sending a chat message. It clears the pending attachment state in every
 * case. On success it inserts the message at position 0 of the chat list, publishes it to the
 * peer's chat channel and scrolls to the top.
 */
package com.fenroro.connect.ui.call

import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.utils.DateTimeUtil

class SendMessageResultHandler(private val activity: VideoChatActivity) : (Resource<ApptMessage>) -> Unit {
    override fun invoke(resource: Resource<ApptMessage>) {
        // The attachment is cleared before the status is checked, so a failed send also drops it.
        activity.selectedFile = null
        activity.attachmentUri = null
        activity.attachmentContainer.removeAllViews()
        if (resource.status == Status.SUCCESS) {
            val result = resource.data!!
            result.makeChain(
                DateTimeUtil.getTodayDate("dd MMM yyyy"),
                if (activity.mChatAdapter.itemCount > 0) activity.mChatAdapter.list[0] else null
            )
            activity.mChatAdapter.addItemAt(0, result)
            // The channel name is callUser followed by .chat.
            activity.viewModel.publishMessage(activity.deviceId, activity.callUser + ".chat", resource.data)
            activity.rvChat.post { activity.rvChat.scrollToPosition(0) }
        }
    }
}
