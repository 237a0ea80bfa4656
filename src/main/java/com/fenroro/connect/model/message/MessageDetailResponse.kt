package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

/**
 * Gson model for one message detail plus metadata. Either field is null when its key is absent.
 */
data class MessageDetailResponse(
        @SerializedName("data")
        var data: MessageDetail?,
        @SerializedName("metadata")
        var metadata: Metadata?
)
