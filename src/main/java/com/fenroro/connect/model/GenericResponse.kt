/*
 * Gson model for a response body that carries only an optional message.
 */
package com.fenroro.connect.model

import com.google.gson.annotations.SerializedName

data class GenericResponse(
        @SerializedName("message") var message: String? = null
)
