/*
 * Converts doctor records into the lighter speciality doctor type, keeping only id, first name,
 * last name and image.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.model.speciality.SpecialityResponse

import io.reactivex.functions.Function

import java.util.ArrayList

object DoctorToSpecialityDoctorMapper :
    Function<List<DoctorResponse.Data>, List<SpecialityResponse.Data.Doctor>> {
    override fun apply(doctors: List<DoctorResponse.Data>): List<SpecialityResponse.Data.Doctor> {
        // Builds a new list in input order with one entry per doctor, so an empty input gives an
        // empty list; the image is copied as given, with no CDN resolving here.
        return ArrayList<SpecialityResponse.Data.Doctor>().also { list ->
            doctors.forEach { doctor ->
                list.add(
                    SpecialityResponse.Data.Doctor(
                        doctor.id, doctor.firstName, doctor.lastName,
                        doctor.image
                    )
                )
            }
        }
    }
}
