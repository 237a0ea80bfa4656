/*
 * Wraps metadata and an AppConfigDetail under the JSON keys "metadata" and "data".
 */
package com.fenroro.connect.model.configuration

import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata

data class AppConfigResponse(
    @SerializedName("metadata")
    var metadata: Metadata?,

    @SerializedName("data")
    var data: AppConfigDetail?)
