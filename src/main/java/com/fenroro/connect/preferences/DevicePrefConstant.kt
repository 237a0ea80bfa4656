/*
 * Key names and the file name AppPrefManager uses for its device-level settings.
 */
package com.fenroro.connect.preferences

object DevicePrefConstant {
    const val PREF_DEVICE_FILE_NAME = "com.fenroro.connect.device_prefs"
    const val PREF_UNIQUE_ID = "pref_unique_id"
    const val APP_CONFIGURED_ID = "app_configured_id"
    const val IS_APP_CONFIGURED = "is_app_configured"
}
