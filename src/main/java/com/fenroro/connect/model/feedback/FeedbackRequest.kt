/*
 * Request body for feedback, which Gson serializes with the keys type and message.
 */
package com.fenroro.connect.model.feedback

import com.google.gson.annotations.SerializedName

data class FeedbackRequest(

    @SerializedName("type") var type: String,
    @SerializedName("message") var message: String
)
