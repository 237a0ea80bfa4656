/*
 * Gson model for a login response: metadata plus a token and user.
 */
package com.fenroro.connect.model.user

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class UserLoginResponse(
    @SerializedName("metadata") var metadata: Metadata?,
    @SerializedName("data") var data: Data?
) {
    /**
     * The member property is filled from the JSON key "contact", so renaming it keeps the mapping
     * intact.
     */
    data class Data(
        @SerializedName("token") var token: String?,
        @SerializedName("contact") var member: UserDetail?
    )
}
