package com.fenroro.connect.model.user

import com.google.gson.annotations.SerializedName

/**
 * Social sign-in sent to the server; contactImage is a base64 data URI or null.
 */
class UserLoginRequest {
    @SerializedName("social_id") var socialId: String? = null
    @SerializedName("first_name") var firstName: String? = null
    @SerializedName("last_name") var lastName: String? = null
    @SerializedName("email") var email: String? = null
    /**
     * Sent as "source", the same key UserDetail reads back.
     */
    @SerializedName("source") var sourceType: String? = null
    @SerializedName("device_id") var deviceId: String? = null
    @SerializedName("contact_image") var contactImage: String? = null
}
