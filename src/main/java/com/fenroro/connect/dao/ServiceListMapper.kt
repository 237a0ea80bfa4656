/*
 * Returns the service list with each image resolved against the response's CDN.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.service.ServiceResponse
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

import java.util.Collections

object ServiceListMapper : Function<ServiceResponse, List<ServiceResponse.Data>> {
    override fun apply(response: ServiceResponse): List<ServiceResponse.Data> {
        val cdn = response.metadata?.cdn
        // Null or empty data yields an immutable empty list; otherwise the same list instance
        // comes back with its images rewritten in place.
        return response.data?.takeUnless { data ->
            data.isEmpty()
        }?.apply {
            forEach { service ->
                service.image = StringUtil.getUrl(cdn, service.image)
            }
        } ?: Collections.emptyList()
    }
}
