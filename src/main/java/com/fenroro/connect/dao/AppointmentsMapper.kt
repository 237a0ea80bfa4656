/*
 * Maps a user appointment response to its AppointmentDetail list, computing each item's date-time
 * fields in place; null data yields an empty list.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.model.user.UserAppointmentResponse
import io.reactivex.functions.Function

internal object AppointmentsMapper : Function<UserAppointmentResponse, List<AppointmentDetail>> {
    override fun apply(response: UserAppointmentResponse): List<AppointmentDetail> =
        response.data?.apply {
            forEach {
                it.calculateDateTime()
            }
        } ?: emptyList()
}
