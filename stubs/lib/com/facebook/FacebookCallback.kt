package com.facebook

/** Stand-in for the Facebook SDK's FacebookCallback. */
interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)

    fun onCancel()

    fun onError(error: FacebookException?)
}
