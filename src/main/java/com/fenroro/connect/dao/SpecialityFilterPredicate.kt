/*
 * Filters doctors by a speciality id given at construction.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.doctor.DoctorResponse

import io.reactivex.functions.Predicate

class SpecialityFilterPredicate(private val specialityId: Int?) : Predicate<DoctorResponse.Data> {
    override fun test(doctor: DoctorResponse.Data): Boolean {
        // A null or zero id means no filter, so every doctor passes; otherwise a doctor with null
        // specialities fails, and for example id 3 passes only doctors listing speciality 3.
        return if (specialityId == null || specialityId == 0) true
        else doctor.specialities?.any { speciality ->
            speciality.id == specialityId
        } == true
    }
}
