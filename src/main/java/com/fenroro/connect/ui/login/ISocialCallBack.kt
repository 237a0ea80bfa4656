/*
 * Receives the result of a social login as a message or an error.
 */
package com.fenroro.connect.ui.login

import com.fenroro.connect.exception.ApiServiceException

interface ISocialCallBack {

    fun onSuccessResponse(successMessage: String)

    fun onErrorResponse(e: ApiServiceException)
}
