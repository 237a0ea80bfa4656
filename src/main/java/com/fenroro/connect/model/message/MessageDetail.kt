/*
 * Holds one message record that Gson fills from the JSON keys named in each SerializedName, with
 * the linked doctor and service nested inside it. After parsing, calculateDateTime must be called
 * once to set viewType and rewrite the date strings for display. It overwrites the raw fields in
 * place, so a second call would pass display-formatted text back to a parser given the server
 * pattern.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.utils.DateTimeUtil

data class MessageDetail(
        @SerializedName("id")
        var id: Int?,
        @SerializedName("service_id")
        var serviceId: Int?,
        @SerializedName("doctor_id")
        var doctorId: Int?,
        @SerializedName("contact_id")
        var contactId : Int?,
        @SerializedName("message_type")
        var messageType: String?,
        @SerializedName("message")
        var message: String?,
        @SerializedName("appointment_date")
        var appointmentDate: String?,
        @SerializedName("appointment_time")
        var appointmentTime: String?,
        @SerializedName("status")
        var status: String?,
        @SerializedName("message_sent_date")
        var messageSentDate: String?,
        @SerializedName("reply")
        var reply: String?,
        @SerializedName("replied_on_date")
        var repliedOnDate: String?,

        @SerializedName("doctor")
        var doctor: Doctor?,
        @SerializedName("service")
        var service: Service?
) {

    /**
     * Nested doctor record. Every field is nullable, so a key missing from the JSON leaves that
     * field null.
     */
    data class Doctor(
            @SerializedName("id")
            var id: Int?,
            @SerializedName("full_name")
            var fullName: String?,
            @SerializedName("first_name")
            var firstName: String?,
            @SerializedName("last_name")
            var lastName: String?,
            @SerializedName("image")
            var image: String?,
            @SerializedName("bio")
            var bio: String?,
            @SerializedName("status")
            var status: String?

    )

    /**
     * Nested service record. Here loyaltyPercentage and price arrive as strings, not numbers.
     */
    data class Service(
            @SerializedName("id")
            var id: Int?,
            @SerializedName("service_category_id")
            var serviceCategoryId: Int?,
            @SerializedName("name")
            var name: String?,
            @SerializedName("short_description")
            var shortDescription: String?,
            @SerializedName("long_description")
            var longDescription: String?,
            @SerializedName("image")
            var image: String?,
            @SerializedName("order")
            var order: Int?,
            @SerializedName("book_appointment_cta")
            var bookAppointmentCta: Boolean?,
            @SerializedName("call_now_cta")
            var callNowCta: Boolean?,
            @SerializedName("ask_a_question_cta")
            var askAQuestionCta: Boolean?,
            @SerializedName("loyalty_percentage")
            var loyaltyPercentage: String?,
            @SerializedName("price")
            var price: String?,
            @SerializedName("status")
            var status: String?


    )

    /**
     * Null until calculateDateTime runs, then holds the date-only form of the sent timestamp.
     */
    var sentDate: String? = null

    /**
     * Stays 0 when messageType matches neither known type or is null.
     */
    var viewType: Int = 0

    fun calculateDateTime() {

        // Compares the raw messageType string against each EMessageType value.
        viewType = when (messageType) {
            EMessageType.APPOINTMENT.value -> TYPE_APPOINTMENT
            EMessageType.QUESTION.value -> TYPE_QUESTION
            else -> 0
        }

        // Must run before the next line, because both lines read the original server value of
        // messageSentDate, which the next line replaces.
        sentDate = DateTimeUtil.getServiceDateAsString(messageSentDate, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy")
        messageSentDate = DateTimeUtil.getServiceDateAsString(messageSentDate, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy hh:mm a")
        repliedOnDate = DateTimeUtil.getServiceDateAsString(repliedOnDate, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy hh:mm a")
        // Only the date is reformatted here, with a date-only input pattern, while appointmentTime
        // keeps its server form.
        appointmentDate = DateTimeUtil.getServiceDateAsString(appointmentDate, "yyyy-MM-dd", "EEEE MMMM d, yyyy")
    }

    companion object {
        /**
         * Both codes are non-zero, which leaves 0 free to mean an unmatched message type.
         */
        const val TYPE_APPOINTMENT = 0x1
        const val TYPE_QUESTION = 0x2
    }

}
