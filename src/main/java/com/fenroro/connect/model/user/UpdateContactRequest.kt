package com.fenroro.connect.model.user

import com.google.gson.annotations.SerializedName

/**
 * Profile changes sent to the server. imageUrl is the local file of a new photo and is not sent;
 * contactImage carries it as base64.
 */
class UpdateContactRequest {
    /**
     * Gson leaves out null fields by default, so only the fields that were set reach the server.
     */
    @SerializedName("first_name") var firstName: String? = null
    @SerializedName("last_name") var lastName: String? = null
    @SerializedName("mobile_number") var mobileNumber: String? = null
    @SerializedName("date_of_birth") var dateOfBirth: String? = null
    @SerializedName("gender") var gender: String? = null
    @SerializedName("nationality_id") var nationalityId: Int? = null
    @Transient var imageUrl: String? = null
    @SerializedName("contact_image") var contactImage: String? = null
}
