package com.fenroro.connect.mvvm

import com.fenroro.connect.exception.ApiServiceException

/**
 * State of a request as the screens observe it: loading, its data, or the error that ended it.
 */
data class Resource<out T>(val status: Status, val data: T?, val exception: ApiServiceException?) {
    companion object {
        fun <T> loading(data: T? = null): Resource<T> = Resource(Status.LOADING, data, null)

        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)

        /**
         * data can keep what was shown before, so the screen can show it alongside the error.
         */
        fun <T> error(exception: ApiServiceException, data: T? = null): Resource<T> =
            Resource(Status.ERROR, data, exception)
    }
}
