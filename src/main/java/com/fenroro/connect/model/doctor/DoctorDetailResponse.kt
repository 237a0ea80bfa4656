/*
 * Maps a doctor-detail JSON reply into a metadata block and a nested Data record. The record
 * reuses DoctorResponse's speciality type and ServiceResponse's service type for its lists.
 */
package com.fenroro.connect.model.doctor

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata
import com.fenroro.connect.model.service.ServiceResponse

data class DoctorDetailResponse(@SerializedName("data") var data: Data?,
                                @SerializedName("metadata") var metadata: Metadata?) {

    /**
     * Every field is nullable, so a key missing from the JSON leaves its field null.
     */
    data class Data(@SerializedName("id") var id: Int?,
                    @SerializedName("first_name") var firstName: String?,
                    @SerializedName("last_name") var lastName: String?,
                    @SerializedName("image") var image: String?,
                    @SerializedName("bio") var bio: String?,
                    @SerializedName("status") var status: Boolean?,
                    @SerializedName("specialities") var specialities: List<DoctorResponse.Data.Speciality>?,
                    @SerializedName("services") var services: List<ServiceResponse.Data>?) {

        /**
         * Declared in the body rather than the constructor, so the generated equals, hashCode,
         * toString and copy ignore it; both this field and concatSpecialities start as null.
         */
        var fullName: String? = null
        var concatSpecialities: String? = null

    }
}
