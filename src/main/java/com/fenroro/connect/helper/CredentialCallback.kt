/*
 * Adapts Retrofit's callback into onSuccess and onError. A response first goes through
 * ApiValidationUtil, and transport failures become an ApiServiceException, with
 * getDefaultErrorMessage as the fallback text.
 */
package com.fenroro.connect.helper

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.mvvm.ICredentialCallback
import com.fenroro.connect.network.ApiValidationUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class CredentialCallback<T>(private val callback: ICredentialCallback) : Callback<T> {

    abstract fun onSuccess(call: Call<T>, response: Response<T>)
    abstract fun onError(apiException: ApiServiceException)

    override fun onFailure(call: Call<T>, t: Throwable) {
        val apiServiceException = ApiValidationUtil.validateApiException(
            t as Exception,
            getDefaultErrorMessage()
        )
        this.onError(apiServiceException)
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        // onSuccess runs inside this try, so an ApiServiceException it throws is handled like a
        // failed validation.
        try {
            ApiValidationUtil.validateApiResponse(response, getDefaultErrorMessage(), callback)
            this.onSuccess(call, response)

        } catch (apiServiceException: ApiServiceException) {
            // Unauthorized errors never reach onError.
            if (!apiServiceException.isUnAuthorized) {
                this.onError(apiServiceException)
            }
        }
    }


    open fun getDefaultErrorMessage(): String {
        return "Something went wrong. Try again"
    }

}
