/*
 * Resolves each service category's image against the response's CDN and returns the categories.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.service.ServiceCategory
import com.fenroro.connect.model.service.ServiceCategoryResponse
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

import java.util.Collections

object ServiceCategoriesMapper : Function<ServiceCategoryResponse, List<ServiceCategory>> {
    override fun apply(response: ServiceCategoryResponse): List<ServiceCategory> {
        val cdn = response.metadata?.cdn
        // There is no empty check, but an empty list passes through unchanged; only null data
        // becomes an immutable empty list, and a null cdn is still passed to StringUtil.getUrl.
        return response.data?.apply {
            forEach { category ->
                category.image = StringUtil.getUrl(cdn, category.image)
            }
        } ?: Collections.emptyList()
    }
}
