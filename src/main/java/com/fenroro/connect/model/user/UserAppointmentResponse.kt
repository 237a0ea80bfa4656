/*
 * Gson model for a response carrying a list of appointment details plus metadata; either may be
 * null.
 */
package com.fenroro.connect.model.user

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata
import com.fenroro.connect.model.message.AppointmentDetail

data class UserAppointmentResponse(
    @SerializedName("data") var data: List<AppointmentDetail>?,
    @SerializedName("metadata") var metadata: Metadata?
)
