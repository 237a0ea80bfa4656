/*
 * Unwraps the doctor list as an Iterable, updating each doctor from the response metadata.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.doctor.DoctorResponse

import io.reactivex.functions.Function

import java.util.Collections

object SpecialityDoctorsMapper : Function<DoctorResponse, Iterable<DoctorResponse.Data>> {
    override fun apply(response: DoctorResponse): Iterable<DoctorResponse.Data> {
        // Null or empty data yields an immutable empty list; otherwise the same list is returned
        // after the in-place updates.
        return response.data?.takeUnless { data ->
            data.isEmpty()
        }?.apply {
            forEach { doctor ->
                doctor.updateValue(response.metadata)
            }
        } ?: Collections.emptyList()
    }
}
