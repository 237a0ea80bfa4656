/*
 * Error handler for device registration subscriptions that logs the failure and records the
 * throwable in Crashlytics, without rethrowing or retrying.
 */
package com.fenroro.connect.dao

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.functions.Consumer

object RegistrationFailedConsumer: Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.d("Notification", "####Device Registration Failed")
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
