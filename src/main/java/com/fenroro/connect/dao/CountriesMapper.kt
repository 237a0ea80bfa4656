/*
 * Unwraps the country list from a CountryResponse, giving an empty list when data is null.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.master.CountryResponse
import io.reactivex.functions.Function

internal object CountriesMapper : Function<CountryResponse, List<CountryResponse.Data>> {
    override fun apply(response: CountryResponse) =
        response.data ?: emptyList()
}
