package com.yariksoffice.lingver

import android.app.Application
import android.content.res.Configuration
import java.util.Locale

/**
 * Stand-in for the Lingver library (com.yariksoffice:lingver), which no registry serves: only what
 * the app calls. init applies the given language to the application's resources.
 */
class Lingver private constructor(private val application: Application) {

    fun setLocale(language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = application.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    companion object {
        @JvmStatic
        fun init(application: Application, defaultLanguage: String): Lingver =
            Lingver(application).also { it.setLocale(defaultLanguage) }
    }
}
