package com.fenroro.connect.network

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.ApiError
import com.fenroro.connect.mvvm.ICredentialCallback
import com.google.gson.Gson
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/**
 * Turns failures of API calls into ApiServiceException with the status the screens test for:
 * the HTTP status, 503 when the server can't be reached.
 */
object ApiValidationUtil {
    private const val DEFAULT_MESSAGE = "Something went wrong. Try again"
    private const val OFFLINE = 503

    /**
     * An existing ApiServiceException passes through unchanged, so its first status is kept. A 401
     * HttpException gives 401 with the body's message. Any IOException, NoNetworkException
     * included, gives 503; anything else gives 500.
     */
    fun validateApiException(e: Exception, defaultMessage: String = DEFAULT_MESSAGE): ApiServiceException =
        when (e) {
            is ApiServiceException -> e
            is HttpException -> ApiServiceException(errorMessage(e.response(), defaultMessage), e, e.code())
            is IOException -> ApiServiceException(e.message ?: defaultMessage, e, OFFLINE)
            else -> ApiServiceException(e.message ?: defaultMessage, e, 500)
        }

    /**
     * Throws for an unsuccessful response; an unauthorised one is also handed to the callback.
     */
    fun <T> validateApiResponse(response: Response<T>, defaultMessage: String, callback: ICredentialCallback) {
        // A successful status with no body still counts as a failure.
        if (response.isSuccessful && response.body() != null) return
        // The status is the response's own; a 204 with no body throws with 204.
        val exception = ApiServiceException(errorMessage(response, defaultMessage), response.code())
        if (exception.isUnAuthorized) {
            // The callback is told before the throw, so the caller's error handling runs after
            // sign-out or offline mode has begun.
            if (exception.statusCode == OFFLINE) callback.offlineMode(exception.errorMessage)
            else callback.forceLogOut(exception.errorMessage)
        }
        throw exception
    }

    /**
     * The body's message, else its first field error, else the default.
     */
    private fun errorMessage(response: Response<*>?, defaultMessage: String): String {
        val error = try {
            // string() consumes the error body, which can be read only once. A missing or non-JSON
            // body gives null here.
            Gson().fromJson(response?.errorBody()?.string(), ApiError::class.java)
        } catch (e: Exception) {
            null
        }
        // An empty message falls through to the first field error.
        return error?.message?.takeIf { it.isNotEmpty() }
            ?: error?.errors?.values?.firstOrNull()?.firstOrNull()
            ?: defaultMessage
    }
}
