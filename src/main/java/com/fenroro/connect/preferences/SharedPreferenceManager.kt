/*
 * Keeps session state, notification settings and theme colours as typed properties over the
 * BasePreferenceDataHelper accessors, in the file named PREF_NAME. The session getters for token,
 * userId and fcmToken throw ApiServiceException instead of returning a blank or missing value, so
 * callers must catch it rather than check for blanks. Login state is one integer mode that
 * setUserLoggedInMode writes, logOut resets and isUserLoggedIn reads back.
 */
package com.fenroro.connect.preferences

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.master.LoggedInMode

/**
 *
 * Wrapper for Android's SharedPreferences
 */
class SharedPreferenceManager private constructor(context: Context) :
    BasePreferenceDataHelper(context, PREF_NAME) {
    /**
     * A missing or empty token reads as an ApiServiceException with code 401, so the caller sees
     * an expired session instead of a blank string.
     */
    @get:Throws(Exception::class)
    @set:Throws(Exception::class)
    var token: String
        get() = getString(TOKEN, null)?.takeIf {
            it.isNotEmpty()
        } ?: throw ApiServiceException("Session expired. Please login again.", 401)
        set(token) {
            // An empty token is refused before storing, so this setter never writes a value the
            // getter would reject.
            if (token.isEmpty()) throw Exception("Invalid Token")
            putString(TOKEN, token)
        }

    @get:Throws(Exception::class)
    @set:Throws(Exception::class)
    var userId: Int
        get() {
            // 0 is the default for an absent key, so an unset id ends in the 401 exception below,
            // as a zero or negative one would.
            val userId = getInt(PREF_USER_ID, 0)
            return if (userId > 0) userId else throw ApiServiceException(
                "User ID not found",
                401
            )
        }
        set(id) {
            // Only positive ids are stored; for example 0 or -5 throws and leaves the previous id
            // in place.
            if (id > 0) {
                putInt(PREF_USER_ID, id)
            } else {
                throw Exception("Invalid UserId")
            }
        }

    @get:Throws(Exception::class)
    @set:Throws(Exception::class)
    var pnUsername: String?
        get() = getString(PREF_PN_USERNAME, null)
        set(value) {
            putString(PREF_PN_USERNAME, value)
        }

    @Throws(Exception::class)
    fun setUserLoggedInMode(userLoggedInMode: LoggedInMode) {
        putInt(PREF_USER_LOGGED_IN_MODE, userLoggedInMode.type)
    }

    val isUserLoggedIn: Boolean
        get() {
            val userLoggedInMode = getInt(
                PREF_USER_LOGGED_IN_MODE, LoggedInMode.LOGGED_OUT.type
            )
            // Only the GOOGLE and FB modes count as logged in; LOGGED_OUT, which is also the
            // default when no mode was saved, and any other mode give false.
            return (userLoggedInMode == LoggedInMode.GOOGLE.type
                    || userLoggedInMode == LoggedInMode.FB.type)
        }

    fun getUserLoggedInMode(): Int {
        return getInt(PREF_USER_LOGGED_IN_MODE, LoggedInMode.LOGGED_OUT.type)
    }

    /**
     * Only the mode is reset; token, userId and the other keys keep their stored values.
     */
    fun logOut() {
        putInt(PREF_USER_LOGGED_IN_MODE, LoggedInMode.LOGGED_OUT.type)
    }

    /**
     * Unlike token, an empty or missing FCM token raises ApiServiceException with code 4 rather
     * than 401.
     */
    @get:Throws(ApiServiceException::class)
    var fcmToken: String
        get() = getString(PREF_FCM_TOKEN)?.takeIf {
            it.isNotEmpty()
        } ?: throw ApiServiceException(
            "Sync failed - Invalid Token",
            4
        )
        set(value) {
            if (value.isEmpty()) {
                throw ApiServiceException(
                    "Sync failed - Invalid Token",
                    4
                )
            }
            putString(PREF_FCM_TOKEN, value)
        }

    /**
     * Registration reads false until set, while notifications below read as enabled until a false
     * is stored.
     */
    var isNotificationRegistered: Boolean
        get() = getBoolean(PREF_IS_NOTIFY_REGISTERED, false)
        set(value) {
            putBoolean(PREF_IS_NOTIFY_REGISTERED, value)
        }

    var isNotificationEnabled: Boolean
        get() = getBoolean(PREF_IS_NOTIFICATION_ENABLED, true)
        set(value) {
            putBoolean(PREF_IS_NOTIFICATION_ENABLED, value)
        }

    /**
     * Both colours fall back to Color.BLACK when no value was stored.
     */
    var primaryColor: Int
        get() = getInt(PREF_PRIMARY_COLOR, Color.BLACK)
        set(value) {
            putInt(PREF_PRIMARY_COLOR, value)
        }

    var actionColor: Int
        get() = getInt(PREF_ACTION_COLOR, Color.BLACK)
        set(value) {
            putInt(PREF_ACTION_COLOR, value)
        }

    companion object {
        private const val PREF_NAME = "com.fenroro.connect.app_prefs"
        const val PREF_ACTION_COLOR = "pref_action_color"
        const val PREF_PRIMARY_COLOR = "pref_primary_color"
        const val PREF_PN_USERNAME = "pn_username"
        const val PREF_USER_LOGGED_IN_MODE = "pref_user_logged_in_mode"
        const val PREF_USER_UUID = "user_uuid"
        const val PREF_USER_ID = "userId"
        const val PREF_IS_NOTIFY_REGISTERED = "pref_is_notify_registered"
        const val PREF_IS_NOTIFICATION_ENABLED = "pref_is_notification_enabled"
        const val PREF_FCM_TOKEN = "fcm_token"

        const val TOKEN = "token"

        /**
         * Singleton instance.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: SharedPreferenceManager? = null

        @JvmStatic
        fun getInstance(context: Context): SharedPreferenceManager {
            // An instance is built inside a lock on the class only when none is stored yet; later
            // calls return the stored one and do not use the context passed in.
            if (null == Companion.instance) {
                synchronized(SharedPreferenceManager::class) {
                    Companion.instance = SharedPreferenceManager(context)
                }
            }
            return instance ?: throw NullPointerException("null cannot be cast to non-null type com.fenroro.connect.preferences.SharedPreferenceManager")
        }
    }
}
