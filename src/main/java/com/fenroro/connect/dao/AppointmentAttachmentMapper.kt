/*
 * Turns a post-message response into its ApptMessage for an RxJava map step, and throws when the
 * response carries no data.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.model.message.ApptPostMessageResponse
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

object AppointmentAttachmentMapper : Function<ApptPostMessageResponse, ApptMessage> {
    override fun apply(response: ApptPostMessageResponse): ApptMessage {
        val model: ApptMessage = response.data ?: throw NullPointerException("Messages not found")
        // When metadata or its cdn is null, the attachment is left exactly as the server sent it.
        response.metadata?.cdn?.let { cdn -> model.attachment = StringUtil.getUrl(cdn, model.attachment) }
        return model
    }
}
