/*
 * Describes the JSON reply for one service's details, which Gson fills by the SerializedName keys:
 * a data object plus metadata. Every field is nullable, so a key missing from the reply leaves
 * null and callers must check each value before use.
 */
package com.fenroro.connect.model.service

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata
import com.fenroro.connect.model.doctor.DoctorResponse

data class ServiceDetailResponse(
    @SerializedName("data")
    var data: Data?,
    @SerializedName("metadata")
    var metadata: Metadata?
) {
    /**
     * The three call-to-action flags and show_doctor_in_appointment are nullable Booleans, so null
     * must be handled apart from false; price and loyalty_percentage stay strings as sent.
     */
    data class Data(
        @SerializedName("id")
        var id: Int?,
        @SerializedName("name")
        var name: String?,
        @SerializedName("short_description")
        var shortDescription: String?,
        @SerializedName("long_description")
        var longDescription: String?,
        @SerializedName("image")
        var image: String?,
        @SerializedName("status")
        var status: Boolean?,
        @SerializedName("book_appointment_cta")
        var bookAppointmentCta: Boolean?,
        @SerializedName("call_now_cta")
        var callNowCta: Boolean?,
        @SerializedName("ask_a_question_cta")
        var askAQuestionCta: Boolean?,
        @SerializedName("show_doctor_in_appointment")
        var showDoctorInAppointment: Boolean?,
        @SerializedName("price")
        var price: String?,
        @SerializedName("loyalty_percentage")
        var loyaltyPercentage: String?,
        @SerializedName("category")
        var category: ServiceCategory?,
        @SerializedName("doctors")
        var doctors: List<DoctorResponse.Data>?
    ) {
        /**
         * Declared outside the constructor, so equals, hashCode, copy and toString ignore it;
         * without SerializedName, Gson matches it by the field name currency.
         */
        var currency: String? = null
    }
}
