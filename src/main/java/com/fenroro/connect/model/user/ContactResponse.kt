/*
 * Gson model pairing response metadata with a single user's details.
 */
package com.fenroro.connect.model.user

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class ContactResponse(
    @SerializedName("metadata") var metadata: Metadata?,
    @SerializedName("data") var data: UserDetail?
)
