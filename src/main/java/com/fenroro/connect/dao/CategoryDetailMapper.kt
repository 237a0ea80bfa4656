/*
 * Unwraps a category detail payload, resolving its image against the response's CDN and updating
 * each doctor from the response metadata.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.category.CategoryDetailResponse
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

object CategoryDetailMapper : Function<CategoryDetailResponse, CategoryDetailResponse.Data> {
    override fun apply(response: CategoryDetailResponse): CategoryDetailResponse.Data {
        val cdn = response.metadata?.cdn
        // Null data throws ApiServiceException with code 404; otherwise the same object is changed
        // in place and returned.
        return response.data?.apply {
            image = StringUtil.getUrl(cdn, image)
            doctors?.forEach { doctor ->
                doctor.updateValue(response.metadata)
            }
        } ?: throw ApiServiceException("No data", 404)
    }
}
