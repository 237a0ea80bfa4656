/*
 * Gson model of a nested message payload, in which PNMessage holds a Packet and the Packet holds a
 * Usermsg. userName has no SerializedName annotation.
 */
package com.fenroro.connect.model

import com.google.gson.annotations.SerializedName

data class PNMessage(
        @SerializedName("packet") var packet: Packet?,
        @SerializedName("id") var id: String?,
        @SerializedName("number") var number: String?,
        var userName :String? = null
) {

    data class Packet(
            @SerializedName("usermsg") var usermsg: Usermsg?
    ) {

        /**
         * Holds the appointment and message identifiers: appointmentId is typed String here but
         * Int in IncomingCallResponse, and msgTimestamp is a Long.
         */
        data class Usermsg(
                @SerializedName("appointment_id") var appointmentId: String?,
                @SerializedName("appointment_message_id") var appointmentMessageId: Int?,
                @SerializedName("msg_uuid") var msgUuid: String?,
                @SerializedName("doctor_fullname") var doctorFullname: String?,
                @SerializedName("msg_timestamp") var msgTimestamp: Long?
        )
    }
}
