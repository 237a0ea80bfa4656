package com.fenroro.connect.mvvm

/**
 * Told when an API call finds the session unauthorised or the server offline.
 */
interface ICredentialCallback {
    /**
     * ApiErrorRouter and ApiValidationUtil call these; the message may be null.
     */
    fun forceLogOut(message: String?)
    fun offlineMode(message: String?)
}
