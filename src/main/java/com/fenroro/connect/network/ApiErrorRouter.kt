/*
 * Decides where the error of an API observer goes, for both CallbackWrapper and
 * SingleCallbackWrapper.
 */
package com.fenroro.connect.network

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.mvvm.ICredentialCallback

internal object ApiErrorRouter {
    fun route(e: Throwable, baseView: ICredentialCallback?, onApiError: (ApiServiceException) -> Unit) {
        // A Throwable that isn't an Exception is wrapped, so validation treats it as a generic
        // 500.
        val exception = ApiValidationUtil.validateApiException(e as? Exception ?: Exception(e))
        when {
            // The 503 branch is reached only when isUnAuthorized is true for that status.
            baseView == null || !exception.isUnAuthorized -> onApiError(exception)
            exception.statusCode == 503 -> baseView.offlineMode(exception.errorMessage)
            else -> baseView.forceLogOut(exception.errorMessage)
        }
    }
}
