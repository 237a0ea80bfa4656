package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

/**
 * Gson model for a list of message details plus metadata. The list is null when its key is absent.
 */
data class MessageResponse(
        @SerializedName("data")
        var data:  MutableList<MessageDetail>?,
        @SerializedName("metadata")
        var metadata: Metadata?
)
