/*
 * Maps a JSON payload of specialities, each with its doctors, onto nested classes through Gson key
 * names, next to shared metadata.
 */
package com.fenroro.connect.model.speciality

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class SpecialityResponse(
    @SerializedName("data") var data: List<Data>?,
    @SerializedName("metadata") var metadata: Metadata?
) {
    data class Data(
        @SerializedName("id") var id: Int?,
        @SerializedName("name") var name: String?,
        @SerializedName("description") var description: String? = null,
        @SerializedName("image") var image: String? = null,
        @SerializedName("doctors") var doctors: MutableList<Doctor>? = null
    ) {
        /**
         * Declared outside the constructor, so equals, hashCode, copy and toString ignore it;
         * starts as false.
         */
        var isSelected: Boolean = false

        data class Doctor(
            @SerializedName("id") var id: Int?,
            @SerializedName("first_name") var firstName: String?,
            @SerializedName("last_name") var lastName: String?,
            @SerializedName("image") var image: String?
        ) {
            /**
             * Rebuilt on each read; a null part becomes empty, so firstName "Ana" with null
             * lastName gives "Ana " and both null give one space.
             */
            val fullName
                get() = StringBuilder().append(firstName ?: "").append(' ').append(lastName ?: "").toString()
        }
    }
}
