/*
 * Prepares a service detail payload: resolves its image against the CDN, copies the metadata
 * currency onto it and updates each doctor from the metadata.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.service.ServiceDetailResponse
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

object ServiceDetailMapper : Function<ServiceDetailResponse, ServiceDetailResponse.Data> {
    override fun apply(response: ServiceDetailResponse): ServiceDetailResponse.Data {
        val cdn = response.metadata?.cdn
        val currency = response.metadata?.currency
        // Missing data throws ApiServiceException with code 404; a null doctors list just skips
        // the doctor step.
        return response.data?.apply {
            image = StringUtil.getUrl(cdn, image)
            // The this qualifier is needed because the local val currency shadows the property of
            // the same name.
            this.currency = currency
            doctors?.forEach { doctor ->
                doctor.updateValue(response.metadata)
            }
        } ?: throw ApiServiceException("No data", 404)
    }
}
