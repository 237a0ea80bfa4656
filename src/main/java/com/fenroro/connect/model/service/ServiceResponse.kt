/*
 * Describes the JSON reply for a list of services: a data array of service summaries plus
 * metadata, which Gson fills by the SerializedName keys.
 */
package com.fenroro.connect.model.service

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class ServiceResponse(
    @SerializedName("data")
    var data: List<Data>?,
    @SerializedName("metadata")
    var metadata: Metadata?
) {
    /**
     * Unlike the detail reply, category here is a plain string rather than an object, and there
     * are no flags, long description or doctors.
     */
    data class Data(
        @SerializedName("id")
        var id: Int?,
        @SerializedName("name")
        var name: String?,
        @SerializedName("category")
        var category: String?,
        @SerializedName("short_description")
        var shortDescription: String?,
        @SerializedName("image")
        var image: String?,
        @SerializedName("order")
        var order: Int?,
        @SerializedName("loyalty_percentage")
        var loyaltyPercentage: String?,
        @SerializedName("price")
        var price: String?,
        @SerializedName("status")
        var status: Boolean?
    )
}
