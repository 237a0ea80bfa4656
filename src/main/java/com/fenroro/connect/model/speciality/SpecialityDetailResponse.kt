/*
 * Models a speciality detail response. It holds a nested Data record with id, name, description,
 * image and doctors, plus Metadata, and every value defaults to null.
 */
package com.fenroro.connect.model.speciality

import com.fenroro.connect.model.Metadata
import com.fenroro.connect.model.doctor.DoctorResponse

data class SpecialityDetailResponse(
        val data: Data ?= null,
        val metadata: Metadata ?= null
) {
    data class Data(
            var id: Int ?= null,
            var name: String ?= null,
            var description: String ?= null,
            var image: String ?= null,
            var doctors: List<DoctorResponse.Data> ?= null
    )
}
