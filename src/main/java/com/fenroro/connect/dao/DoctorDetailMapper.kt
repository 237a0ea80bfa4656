/*
 * Unwraps a doctor detail response for display: builds the full name, resolves doctor and service
 * images against the metadata CDN, and joins speciality names; no data throws ApiServiceException
 * with code 404.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.doctor.DoctorDetailResponse
import com.fenroro.connect.utils.StringUtil
import io.reactivex.functions.Function

internal object DoctorDetailMapper : Function<DoctorDetailResponse, DoctorDetailResponse.Data> {
    override fun apply(response: DoctorDetailResponse): DoctorDetailResponse.Data {
        val cdn = response.metadata?.cdn
        return response.data?.also {
            // Null name parts become empty, so firstName "Ann" with no lastName gives "Ann " with
            // a trailing space.
            it.fullName = String.format("%s %s", it.firstName ?: "", it.lastName ?: "")
            it.image = StringUtil.getUrl(cdn, it.image)

            val serviceList = it.services?.takeIf { services -> services.isNotEmpty() }
            if (serviceList != null) {
                for (service in serviceList) {
                    service.image = StringUtil.getUrl(cdn, service.image)
                }
            }
            // Names are joined with ", ", so Cardiology and Dermatology give "Cardiology,
            // Dermatology"; without specialities the field becomes null.
            it.concatSpecialities = it.specialities
                ?.joinToString(", ") { speciality -> speciality.name.toString() }
        }
            ?: throw ApiServiceException("No data", 404)
    }
}
