/*
 * Used as an RxJava BiFunction to stamp the user's pubnubUsername onto every appointment as
 * patientUserName, mutating and returning the same list instance.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.model.user.UserDetail
import io.reactivex.functions.BiFunction

internal object AppointmentPatientNameMerger :
    BiFunction<List<AppointmentDetail>, UserDetail, List<AppointmentDetail>> {
    override fun apply(appointments: List<AppointmentDetail>, user: UserDetail): List<AppointmentDetail> {
        appointments.forEach { it.patientUserName = user.pubnubUsername }
        return appointments
    }
}
