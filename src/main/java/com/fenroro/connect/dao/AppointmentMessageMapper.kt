/*
 * Unwraps a single appointment message from its response and checks it against the response
 * metadata before passing it on; missing data throws a NullPointerException.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.model.message.ApptMessageResponse
import io.reactivex.functions.Function

internal object AppointmentMessageMapper : Function<ApptMessageResponse, ApptMessage> {
    override fun apply(response: ApptMessageResponse) =
        (response.data ?: throw NullPointerException("Messages not found")).also { message ->
            message.validateMetadata(response.metadata)
        }
}
