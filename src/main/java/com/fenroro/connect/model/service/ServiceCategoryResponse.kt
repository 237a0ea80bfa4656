/*
 * Wraps a Gson-parsed list of service categories with its page metadata.
 */
package com.fenroro.connect.model.service

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class ServiceCategoryResponse(
    @SerializedName("data") var data: List<ServiceCategory>?,
    @SerializedName("metadata") var metadata: Metadata?,
)
