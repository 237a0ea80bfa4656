/*
 * Gson wrapper for one notification's detail: a single NotificationResponse.Data under "data" plus
 * metadata, both nullable.
 */
package com.fenroro.connect.model.notification

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class NotificationDetailResponse(
        @SerializedName("data")
        var detail: NotificationResponse.Data?,
        @SerializedName("metadata")
        var metadata: Metadata?)
