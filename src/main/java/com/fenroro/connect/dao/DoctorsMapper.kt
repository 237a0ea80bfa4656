/*
 * Maps a doctor list response for RxJava, calling updateValue with the response metadata on each
 * doctor; null or empty data yields an empty list.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.doctor.DoctorResponse
import io.reactivex.functions.Function

internal object DoctorsMapper : Function<DoctorResponse, Iterable<DoctorResponse.Data>> {
    override fun apply(response: DoctorResponse): Iterable<DoctorResponse.Data> {
        return response.data?.takeIf { it.isNotEmpty() }?.apply {
            forEach {
                it.updateValue(response.metadata)
            }
        } ?: emptyList()
    }
}
