/*
 * Gson model pairing an error string with a message; both default to null.
 */
package com.fenroro.connect.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(@SerializedName("error") var error: String? = null,
                         @SerializedName("message") var message: String? = null)
