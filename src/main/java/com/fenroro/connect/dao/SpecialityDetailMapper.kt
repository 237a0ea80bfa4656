/*
 * Prepares a speciality detail payload: its image is resolved against the response's CDN and each
 * doctor is updated from the response metadata.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.speciality.SpecialityDetailResponse
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

object SpecialityDetailMapper : Function<SpecialityDetailResponse, SpecialityDetailResponse.Data> {
    override fun apply(response: SpecialityDetailResponse): SpecialityDetailResponse.Data {
        val cdn = response.metadata?.cdn
        // Null data throws ApiServiceException with code 404; a null doctors list just skips the
        // doctor step.
        return response.data?.apply {
            image = StringUtil.getUrl(cdn, this.image)
            doctors?.forEach { doctor ->
                doctor.updateValue(response.metadata)
            }
        } ?: throw ApiServiceException("No data", 404)
    }
}
