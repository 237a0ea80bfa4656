package com.fenroro.connect.model.service.master

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

/**
 * Wraps a Gson-parsed list of ServiceData together with response Metadata, and either of them may
 * be null.
 */
data class ServiceModelResponse(

    @SerializedName("data")
    var data: List<ServiceData>?,

    @SerializedName("metadata")
    var metadata: Metadata?
)
