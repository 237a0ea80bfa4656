/*
 * Exception that carries a status code next to its message, a fallback text for display, and a
 * check that groups 401, 403 and 503 as unauthorized.
 */
package com.fenroro.connect.exception

class ApiServiceException : Exception {
    /**
     * Stays 0 after the no-argument constructor, so isUnAuthorized is then false.
     */
    var statusCode: Int = 0

    override val message: String?
        get() = super.message

    val isUnAuthorized get() = statusCode == 401 || statusCode == 403 || statusCode == 503
    val errorMessage: String get() {
        return message ?: "Something went wrong. Try again"
    }

    constructor() : super()

    constructor(message: String, statusCode: Int) : super(message) {
        this.statusCode = statusCode
    }

    constructor(message: String, cause: Throwable, statusCode: Int) : super(message, cause) {
        this.statusCode = statusCode
    }

    constructor(cause: Throwable, statusCode: Int) : super(cause) {
        this.statusCode = statusCode
    }
}
