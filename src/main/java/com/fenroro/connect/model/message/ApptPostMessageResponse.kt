/*
 * Gson model for the reply to posting an appointment message: the message, metadata and a server
 * text, all nullable.
 */
package com.fenroro.connect.model.message

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class ApptPostMessageResponse(
	@SerializedName("data")
	  var data: ApptMessage?,
	@SerializedName("metadata")
	  var metadata: Metadata?,
    @SerializedName("message")
      var message: String?
)
