/*
 * Gson model for an error body, where the field-to-messages map is read from either an "error" or
 * "errors" key.
 */
package com.fenroro.connect.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ApiError {

    @SerializedName(value = "error", alternate = ["errors"])
    @Expose
    var errors: Map<String, List<String>>? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

}
