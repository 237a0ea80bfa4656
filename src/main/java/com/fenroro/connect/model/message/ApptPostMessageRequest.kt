/*
 * Request body for posting an appointment chat message. messageType defaults to "message", so
 * callers set only the text and the appointment id.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName

data class ApptPostMessageRequest(

        @SerializedName("message_type")
        val messageType:String = "message",

        @SerializedName("message")
        var message: String?,

        @SerializedName("appointment_id")
        var appointmentId: Int?
)
