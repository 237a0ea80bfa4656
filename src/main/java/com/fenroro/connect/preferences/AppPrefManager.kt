/*
 * Stores two device-level settings, a configuration id and a configured flag, through the int and
 * boolean accessors inherited from BasePreferenceDataHelper, in the file named by
 * PREF_DEVICE_FILE_NAME.
 */
package com.fenroro.connect.preferences

import android.content.Context
import com.fenroro.connect.preferences.DevicePrefConstant.APP_CONFIGURED_ID
import com.fenroro.connect.preferences.DevicePrefConstant.IS_APP_CONFIGURED
import com.fenroro.connect.preferences.DevicePrefConstant.PREF_DEVICE_FILE_NAME
import com.fenroro.connect.utils.SingletonHolder

class AppPrefManager private constructor(context: Context) :
    BasePreferenceDataHelper(context, PREF_DEVICE_FILE_NAME) {

    /**
     * The constructor is private, so callers reach an instance through this companion, which hands
     * the constructor reference to SingletonHolder.
     */
    companion object : SingletonHolder<AppPrefManager, Context>(::AppPrefManager)

    /**
     * Reads 0 when no id has been stored yet.
     */
    var appConfigId: Int
        get() = getInt(APP_CONFIGURED_ID, 0)
        set(value) {
            putInt(APP_CONFIGURED_ID, value)
        }

    var isAppConfigured: Boolean
        get() = getBoolean(IS_APP_CONFIGURED, false)
        set(value) {
            putBoolean(IS_APP_CONFIGURED, value)
        }
}
