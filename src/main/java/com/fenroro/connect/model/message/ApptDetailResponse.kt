/*
 * Response envelope parsed by Gson for one appointment's detail, holding the payload, shared
 * Metadata and a server message.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class ApptDetailResponse(

    @SerializedName("data")
    var data: AppointmentDetail?,

    @SerializedName("metadata")
    var metadata: Metadata?,

    @SerializedName("message")
    var message: String?

)
