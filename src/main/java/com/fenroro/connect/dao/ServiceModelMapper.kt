/*
 * Unwraps the service data list without changing it.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.service.master.ServiceData
import com.fenroro.connect.model.service.master.ServiceModelResponse

import io.reactivex.functions.Function

object ServiceModelMapper : Function<ServiceModelResponse, List<ServiceData>> {
    override fun apply(response: ServiceModelResponse): List<ServiceData> {
        // Only null data fails, with a 404 ApiServiceException; an empty list is returned as is,
        // not treated as missing.
        return response.data ?: throw ApiServiceException("Service list not found", 404)
    }
}
