/*
 * Gson maps a JSON reply onto these classes: a top-level message string plus a nested Data object
 * holding the record's ids, status and timestamps.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName

/**
 * The data field is nullable, so callers must handle a reply that carries only a message and no
 * Data object.
 */
data class QuestionResponse(
        @SerializedName("data")
        var data: Data?,
        @SerializedName("message")
        var message: String?
) {
    /**
     * Here doctorId and serviceId are read as String, while QuestionCreateRequest sends them as
     * Int. Timestamps also stay raw strings with no date parsing.
     */
    data class Data(
            @SerializedName("message_type")
            var messageType: String?,
            @SerializedName("message")
            var message: String?,
            @SerializedName("doctor_id")
            var doctorId: String?,
            @SerializedName("service_id")
            var serviceId: String?,
            @SerializedName("appointment_date")
            var appointmentDate: String?,
            @SerializedName("appointment_time")
            var appointmentTime: String?,
            @SerializedName("contact_id")
            var contactId: Int?,
            @SerializedName("status")
            var status: String?,
            @SerializedName("message_sent_date")
            var messageSentDate: String?,
            @SerializedName("created_by")
            var createdBy: Int?,
            @SerializedName("updated_by")
            var updatedBy: Int?,
            @SerializedName("updated_at")
            var updatedAt: String?,
            @SerializedName("created_at")
            var createdAt: String?,
            @SerializedName("id")
            var id: Int?
    )
}
