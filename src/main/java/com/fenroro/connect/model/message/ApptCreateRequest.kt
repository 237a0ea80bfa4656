/*
 * Request body that Gson serializes to create or update an appointment; each property is written
 * under the snake_case JSON key given in its SerializedName annotation.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName

class ApptCreateRequest {
    /**
     * A non-null Int defaulting to 0, so it is always written, while the nullable fields are left
     * out when null under Gson's default settings.
     */
    @SerializedName("update_status")
    var updateStatus = 0

    @SerializedName("service_id")
    var serviceId: Int? = null

    @SerializedName("doctor_id")
    var doctorId: Int? = null

    @SerializedName("speciality_id")
    var specialityId: Int? = null

    @SerializedName("appointment_date")
    var appointmentDate: String? = null

    @SerializedName("appointment_time")
    var appointmentTime: String? = null

    @SerializedName("reason_for_appoinment")
    var reasonForAppointment: String? = null

    @SerializedName("message_type")
    var messageType: String? = null

    @SerializedName("appointment_type")
    var appointmentType: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("mobile_number")
    var mobileNumber: String? = null

    @SerializedName("appointment_id")
    var appointmentId: Int? = null
}
