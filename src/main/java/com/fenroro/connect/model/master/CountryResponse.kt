/*
 * Gson model for a country list response: a nullable data array of id and name pairs.
 */
package com.fenroro.connect.model.master

import com.google.gson.annotations.SerializedName

data class CountryResponse (

	@SerializedName("data") var data : List<Data>?
) {
	data class Data (

		@SerializedName("id") var id : Int?,
		@SerializedName("name") var name : String?
	)
}
