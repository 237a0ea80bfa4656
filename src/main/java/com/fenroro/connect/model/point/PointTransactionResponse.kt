/*
 * Models a JSON page of point transactions, each with bill amount, points, creation time and
 * service, plus page metadata, mapped by Gson names.
 */
package com.fenroro.connect.model.point

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class PointTransactionResponse(
    @SerializedName("data") var data: MutableList<Data>?,
    @SerializedName("metadata") var metadata: Metadata?,
) {

    data class Data(
        @SerializedName("id") var id: Int?,
        @SerializedName("contact_id") var contactId: Int?,
        @SerializedName("bill_amount") var billAmount: String?,
        @SerializedName("points") var points: String?,
        @SerializedName("created_at") var createdAt: String?,
        @SerializedName("service") var service: Service?,
    ) {

        /**
         * Declared in the class body, so it starts at 0 and is left out of the data class's
         * equals, hashCode and copy.
         */
        var viewType: Int = 0

        data class Service(
            @SerializedName("id") var id: Int?,
            @SerializedName("name") var name: String?,
        )
    }
}
