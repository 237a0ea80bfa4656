package com.facebook

/** Stand-in for the Facebook SDK's FacebookException. */
open class FacebookException(message: String?) : RuntimeException(message)
