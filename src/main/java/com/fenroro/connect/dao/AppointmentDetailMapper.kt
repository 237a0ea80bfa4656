/*
 * Turns an appointment detail response into its AppointmentDetail for an RxJava map step.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.model.message.ApptDetailResponse
import io.reactivex.functions.Function

internal object AppointmentDetailMapper : Function<ApptDetailResponse, AppointmentDetail> {
    override fun apply(response: ApptDetailResponse): AppointmentDetail =
        (response.data
            ?: throw NullPointerException("Appointment details not found")).also {
            it.calculateDateTime()
        }
}
