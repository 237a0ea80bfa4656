/*
 * Turns a post-message response into its ApptMessage for an RxJava map step: a null data field
 * throws, and the model receives the response metadata through validateMetadata before it is
 * returned.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.model.message.ApptPostMessageResponse

import io.reactivex.functions.Function

object AppointmentMessagePartMapper : Function<ApptPostMessageResponse, ApptMessage> {
    override fun apply(response: ApptPostMessageResponse): ApptMessage {
        val model: ApptMessage = response.data ?: throw NullPointerException("Messages not found")
        model.validateMetadata(response.metadata)
        return model
    }
}
