/*
 * Task failure listener that first records the exception in Crashlytics and then hands the result
 * of ApiValidationUtil.validateApiException to the caller's failure callback.
 */
package com.fenroro.connect.dao

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.network.ApiValidationUtil

class RegisterNotificationUserFailureListener(private val failure: (Throwable) -> Unit) :
    OnFailureListener {
    override fun onFailure(e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        failure(ApiValidationUtil.validateApiException(e))
    }
}
