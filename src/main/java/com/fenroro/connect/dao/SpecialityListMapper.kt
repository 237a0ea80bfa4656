/*
 * Returns the speciality list with each image resolved against the response's CDN.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.utils.StringUtil

import io.reactivex.functions.Function

import java.util.Collections

object SpecialityListMapper : Function<SpecialityResponse, List<SpecialityResponse.Data>> {
    override fun apply(response: SpecialityResponse): List<SpecialityResponse.Data> {
        // Images are rewritten in place and the same list is returned, an empty list included;
        // only null data becomes an immutable empty list.
        response.data?.forEach { speciality ->
            speciality.image = StringUtil.getUrl(response.metadata?.cdn, speciality.image)
        }
        return response.data ?: Collections.emptyList()
    }
}
