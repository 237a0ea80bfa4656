/*
 * Typed access to one private SharedPreferences file. The file is opened once in the constructor
 * and shared by every getter and setter.
 */
package com.fenroro.connect.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * Typed reads and writes on one SharedPreferences file.
 */
open class BasePreferenceDataHelper(context: Context, prefName: String) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    /**
     * An absent key returns defaultValue, which is null unless one is given.
     */
    fun getString(key: String, defaultValue: String? = null): String? =
        preferences.getString(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key, defaultValue)

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a read
     * right after sees it, and no result reports a failed write.
     */
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
