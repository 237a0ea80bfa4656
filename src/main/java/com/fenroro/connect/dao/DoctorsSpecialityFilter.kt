/*
 * An RxJava predicate that keeps a doctor when any of their specialities has an id in the given
 * array; when ids are given, doctors with null specialities are dropped.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.doctor.DoctorResponse
import io.reactivex.functions.Predicate

internal class DoctorsSpecialityFilter(private val specialityIds: Array<out Int?>?) :
    Predicate<DoctorResponse.Data> {

    // Without speciality ids every doctor passes
    override fun test(doctor: DoctorResponse.Data): Boolean {
        return specialityIds == null || specialityIds.isEmpty() ||
            doctor.specialities?.any { specialityIds.contains(it.id) } == true
    }
}
