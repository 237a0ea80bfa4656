/*
 * Holds a parsed reply for appointment feedback: Gson fills metadata and data from matching JSON
 * keys, and data carries one message string.
 */
package com.fenroro.connect.model.appointment

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class PostApptFeedbackResponse(

	@SerializedName("metadata")
	var metadata: Metadata?,

	@SerializedName("data")
	var data: Data?
) {
	data class Data(

		@SerializedName("message")
		var message: String?
	)
}
