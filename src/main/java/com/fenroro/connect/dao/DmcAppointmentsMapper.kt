/*
 * Returns the DMC appointment list after computing each entry's date-time fields in place; null
 * data skips the loop and yields an empty list.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.message.DMCAppointmentResponse
import io.reactivex.functions.Function

internal object DmcAppointmentsMapper :
    Function<DMCAppointmentResponse, List<DMCAppointmentResponse.Data>> {
    override fun apply(response: DMCAppointmentResponse): List<DMCAppointmentResponse.Data> {
        response.data?.forEach {
            it.calculateDateTime()
        }
        return response.data ?: emptyList()
    }
}
