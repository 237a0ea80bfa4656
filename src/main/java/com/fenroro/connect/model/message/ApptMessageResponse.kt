/*
 * Gson envelope for a single appointment chat message and its Metadata, both nullable.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class ApptMessageResponse(

    @SerializedName("metadata")
    var metadata: Metadata?,

    @SerializedName("data")
    var data: ApptMessage?

)
