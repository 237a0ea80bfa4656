package com.facebook

import org.json.JSONObject

/**
 * Stand-in for the Facebook SDK's AccessToken: the account typed at sign-in, whose profile the
 * stand-in GraphRequest answers from.
 */
class AccessToken(val userId: String, val profile: JSONObject) {
    companion object {
        @Volatile
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken() = current

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }
    }
}
