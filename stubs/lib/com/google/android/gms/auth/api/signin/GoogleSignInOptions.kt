package com.google.android.gms.auth.api.signin

/** Stand-in for play-services-auth's GoogleSignInOptions: what the stand-in sign-in returns (the email or not). */
class GoogleSignInOptions private constructor(internal val requestEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var requestEmail = options.requestEmail

        fun requestEmail() = apply { requestEmail = true }

        fun build() = GoogleSignInOptions(requestEmail)
    }

    companion object {
        /** The user's id and basic profile. */
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false)
    }
}
