/*
 * Stores the chosen language code in the device preferences and builds contexts whose locale and
 * layout direction follow it. With nothing stored, it falls back to English.
 */
package com.fenroro.connect.utils

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import android.view.View
import com.fenroro.connect.preferences.DevicePrefConstant.PREF_DEVICE_FILE_NAME
import java.util.Locale

/**
 * The app's language ("en" or "ar"), kept in the device preferences and applied to each context.
 */
object LocaleHelper {
    private const val PREF_LANGUAGE = "pref_language"
    private const val DEFAULT_LANGUAGE = "en"

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREF_DEVICE_FILE_NAME, Context.MODE_PRIVATE)
            .getString(PREF_LANGUAGE, null) ?: DEFAULT_LANGUAGE

    /**
     * Only contexts built by onAttach afterwards pick up the new language; contexts that already
     * exist keep their configuration.
     */
    fun setLanguage(context: Context, language: String) =
        context.getSharedPreferences(PREF_DEVICE_FILE_NAME, Context.MODE_PRIVATE).edit()
            .putString(PREF_LANGUAGE, language).apply()

    fun onAttach(context: Context): Context {
        val locale = Locale(getLanguage(context))
        // Also changes the JVM default, so formatters that use Locale.getDefault(), such as
        // DateTimeUtil's output formats, follow the app language.
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * A null context counts as left-to-right; "ar" gives true and "en" gives false.
     */
    fun isRtlEnabled(context: Context?): Boolean = context != null &&
            TextUtils.getLayoutDirectionFromLocale(Locale(getLanguage(context))) == View.LAYOUT_DIRECTION_RTL
}
