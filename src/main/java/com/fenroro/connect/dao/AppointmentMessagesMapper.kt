/*
 * Maps message responses into ApptMessage objects for RxJava streams: the list mapper sorts,
 * validates and links each message to its older neighbour, while the send mapper unwraps one
 * posted message and resolves its attachment against the CDN.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.model.message.ApptMessagesResponse
import com.fenroro.connect.model.message.ApptPostMessageResponse
import com.fenroro.connect.utils.DateTimeUtil
import com.fenroro.connect.utils.StringUtil
import io.reactivex.functions.Function

internal object AppointmentMessagesMapper : Function<ApptMessagesResponse, List<ApptMessage>> {
    override fun apply(response: ApptMessagesResponse): List<ApptMessage> =
        response.data
            ?.sortedByDescending { it.createdAt }
            ?.also { list ->
                val size = list.size
                list.forEach {
                    it.validateMetadata(response.metadata)
                }
                // Today's date is computed once and shared by every makeChain call; with three
                // messages, index 0 chains to 1, 1 to 2, and 2 gets null.
                val todayDate = DateTimeUtil.getTodayDate("dd MMM yyyy")
                list.forEachIndexed { index, message ->
                    val nextIndex = index + 1
                    message.validateMetadata(response.metadata)
                    message.makeChain(
                        todayDate,
                        if (nextIndex < size) list[nextIndex] else null
                    )
                }
            }
            ?: throw NullPointerException("Messages not found")
}

/**
 * Maps the answer to a sent message into that message.
 */
object SendAppointmentMessageMapper : Function<ApptPostMessageResponse, ApptMessage> {
    override fun apply(response: ApptPostMessageResponse): ApptMessage {
        val model: ApptMessage = response.data ?: throw NullPointerException("Messages not found")
        // Without a CDN in the metadata the attachment stays as received.
        response.metadata?.cdn?.let { cdn -> model.attachment = StringUtil.getUrl(cdn, model.attachment) }
        return model
    }
}
