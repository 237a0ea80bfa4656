/*
 * Gson model of the device-registration reply: a success flag, a message and a nested
 * NotificationUser record. @Expose only matters when the Gson instance is built with
 * excludeFieldsWithoutExposeAnnotation; otherwise every field is mapped by its SerializedName.
 */
package com.fenroro.connect.model.notification

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeviceRegisterResponse {

    /**
     * Stays false when the JSON omits the key, because the no-arg constructor runs this
     * initializer and Gson leaves the value untouched.
     */
    @SerializedName("response")
    @Expose
    var response: Boolean = false

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("notification_user")
    @Expose
    var notificationUser: NotificationUser? = null

    /**
     * Gson fills every field by reflection, private vals included, but Kotlin callers can read
     * only fcmToken, id, createdAt and updatedAt.
     */
    class NotificationUser {

        @SerializedName("registration_type")
        @Expose
        private val registrationType: Int? = null

        @SerializedName("event_id")
        @Expose
        private val eventId: Int? = null

        @SerializedName("edition_id")
        @Expose
        private val editionId: Int? = null

        @SerializedName("device_id")
        @Expose
        private val deviceId: String? = null

        @SerializedName("device_type")
        @Expose
        private val deviceType: String? = null

        @SerializedName("fcm_token")
        @Expose
        val fcmToken: String? = null

        @SerializedName("id")
        @Expose
        val id: Int? = null

        @SerializedName("registration_id")
        @Expose
        private val registrationId: Int? = null

        @SerializedName("created_at")
        @Expose
        val createdAt: String? = null

        @SerializedName("updated_at")
        @Expose
        val updatedAt: String? = null

    }
}
