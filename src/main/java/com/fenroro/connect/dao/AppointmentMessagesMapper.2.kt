package com.fenroro.connect.dao

import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.model.message.ApptPostMessageResponse
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

object AppointmentMessagesMapper : Function<ApptPostMessageResponse, ApptMessage> {
    override fun apply(it: ApptPostMessageResponse): ApptMessage {
        // A response without data becomes a stream error rather than a null message.
        val model: ApptMessage = it.data ?: throw NullPointerException("Messages not found")
        // The cdn prefix is applied only when present, so a missing cdn leaves the attachment
        // value unchanged.
        it.metadata?.cdn?.let { cdn -> model.attachment = StringUtil.getUrl(cdn, model.attachment) }
        return model
    }
}
