/*
 * Holds a question or appointment message for Gson to write as JSON under snake_case keys; each
 * mutable property starts null, so callers set only the fields they need.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName

class QuestionCreateRequest {
    @SerializedName("mobile_number")
    var mobileNumber: String? = null

    @SerializedName("message_type")
    var messageType: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("speciality_id")
    var specialityId: Int? = null

    @SerializedName("service_id")
    var serviceId: Int? = null

    @SerializedName("doctor_id")
    var doctorId: Int? = null

    @SerializedName("appointment_type")
    var appointmentType: String? = null

    @SerializedName("appointment_date")
    var appointmentDate: String? = null

    @SerializedName("appointment_time")
    var appointmentTime: String? = null

    /**
     * The JSON key comes from the annotation string, not the property name, so renaming this
     * property leaves the emitted key unchanged.
     */
    @SerializedName("reason_for_appoinment")
    var reasonForAppointment: String? = null
}
