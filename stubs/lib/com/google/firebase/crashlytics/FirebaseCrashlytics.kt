package com.google.firebase.crashlytics

import android.util.Log

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), whose reports go to
 * Google's servers: while collection is on, exceptions and messages are kept on the device, in the log.
 */
class FirebaseCrashlytics private constructor() {
    @Volatile
    private var collectionEnabled = true

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun recordException(throwable: Throwable) {
        if (collectionEnabled) Log.e(TAG, "Non-fatal exception", throwable)
    }

    fun log(message: String) {
        if (collectionEnabled) Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
