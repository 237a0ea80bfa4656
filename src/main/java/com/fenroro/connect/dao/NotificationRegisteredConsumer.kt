/*
 * Handles a successful device registration in an RxJava subscription by logging it and setting the
 * isNotificationRegistered preference to true. The response body itself is never read.
 */
package com.fenroro.connect.dao

import android.util.Log

import com.fenroro.connect.model.notification.DeviceRegisterResponse
import com.fenroro.connect.preferences.SharedPreferenceManager

import io.reactivex.functions.Consumer

class NotificationRegisteredConsumer(private val sharedPreferenceManager: SharedPreferenceManager):
    Consumer<DeviceRegisterResponse> {
    override fun accept(response: DeviceRegisterResponse) {
        Log.d("Notification", "####Device Registration Success")
        sharedPreferenceManager.isNotificationRegistered = true
    }
}
