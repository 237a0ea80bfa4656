package com.google.android.gms.auth.api.signin

import android.net.Uri

/** Stand-in for play-services-auth's GoogleSignInAccount: the account picked or typed in GoogleSignInActivity. */
class GoogleSignInAccount internal constructor(val id: String?, val displayName: String?, val email: String?) {
    val givenName: String?
        get() = displayName?.substringBefore(' ')

    val familyName: String?
        get() = displayName?.substringAfter(' ', "")?.ifEmpty { null }

    /** The stand-in accounts have no photo. */
    val photoUrl: Uri?
        get() = null
}
