/*
 * Models a doctor list response whose fields Gson fills from the JSON keys in each SerializedName.
 * Each Data entry's fullName and concatSpeciality stay null until updateValue is called with the
 * response metadata, and that call also replaces image.
 */
package com.fenroro.connect.model.doctor

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata
import com.fenroro.connect.utils.StringUtil

data class DoctorResponse(

    @SerializedName("data")
    var data: MutableList<Data>?,

    @SerializedName("metadata")
    var metadata: Metadata?
) {

    data class Data(

        @SerializedName("id")
        var id: Int?,

        @SerializedName("first_name")
        var firstName: String?,

        @SerializedName("last_name")
        var lastName: String?,

        @SerializedName("image")
        var image: String?,

        @SerializedName("status")
        var status: Boolean?,

        @SerializedName("specialities")
        var specialities: MutableList<Speciality>?

    ) {
        var fullName: String? = null
        var concatSpeciality: String? = null

        fun updateValue(metadata: Metadata?) {
            if (specialities != null) {
                // The names are joined with Kotlin's default ", " separator, and a null name
                // becomes an empty string, so names "A" and null give "A, ".
                concatSpeciality = specialities?.joinToString { speciality -> speciality.name ?: "" }
            }

            fullName = String.format("%s %s", firstName ?: "", lastName ?: "")

            val cdn = metadata?.cdn
            // When metadata or its cdn is null, image is set to null rather than kept.
            image = if (cdn != null) StringUtil.getUrl(cdn, image) else null
        }


        data class Speciality(

            @SerializedName("id")
            var id: Int?,

            @SerializedName("name")
            var name: String?
        )
    }
}
