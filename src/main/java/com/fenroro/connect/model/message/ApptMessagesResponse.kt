/*
 * Gson envelope holding a list of appointment chat messages and the Metadata type that
 * ApptMessage.validateMetadata accepts.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class ApptMessagesResponse (

        @SerializedName("data")
        var data: List<ApptMessage>?,

        @SerializedName("metadata")
        var metadata: Metadata?
)
