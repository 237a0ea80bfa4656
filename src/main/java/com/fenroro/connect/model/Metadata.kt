/*
 * Gson model for server metadata: an authentication flag plus cdn, uniCareUrl, timestamp and
 * currency strings, all nullable.
 */
package com.fenroro.connect.model

import com.google.gson.annotations.SerializedName

data class Metadata(
        @SerializedName("authentication") var authentication: Boolean?,
        @SerializedName("cdn") var cdn: String?,
        @SerializedName("unicare_url") var uniCareUrl: String?,
        @SerializedName("timestamp") var timestamp: String?,
        @SerializedName("currency") var currency: String?
)
