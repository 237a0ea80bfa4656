/*
 * Gson model of the feedback endpoint's reply, holding its message.
 */
package com.fenroro.connect.model.feedback

import com.google.gson.annotations.SerializedName

data class FeedbackResponse(
    @SerializedName("message") var message: String?
)
