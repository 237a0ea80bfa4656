/*
 * Gson request body registering this device's FCM token and device id, with deviceType fixed to
 * "Android".
 */
package com.fenroro.connect.model.notification

import com.google.gson.annotations.SerializedName

class DeviceRegisterRequest {

    @SerializedName("device_type")
    val deviceType = "Android"

    @SerializedName("fcm_token")
    var fcmToken: String? = null

    @SerializedName("device_id")
    var deviceId: String? = null

}
