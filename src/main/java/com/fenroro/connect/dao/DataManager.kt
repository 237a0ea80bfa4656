/*
 * A singleton that exposes Android-backed services to callers through IDataManager. Each property
 * getter resolves its value on every read from the wrapped Context. The database, preference and
 * PubNub managers come from their own getInstance calls, and a new Storage is built each time. The
 * string lookups catch any exception, report it to Crashlytics and return an empty string instead
 * of throwing.
 */
package com.fenroro.connect.dao

import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetManager
import androidx.annotation.StringRes
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.dao.db.AppDatabase
import com.fenroro.connect.extension.getUuid
import com.fenroro.connect.extension.isInternetConnected
import com.fenroro.connect.preferences.SharedPreferenceManager
import com.fenroro.connect.pubnub.PubNubManager
import com.fenroro.connect.utils.LocaleHelper
import com.fenroro.connect.utils.SingletonHolder
import com.snatik.storage.Storage
import java.io.File

/**
 * [IDataManager] interface implementation as singleton
 */
class DataManager private constructor(private val context: Context) : IDataManager {

    /**
     * The constructor is private, so this companion, built from the constructor reference, is the
     * only way to create a DataManager.
     */
    companion object : SingletonHolder<DataManager, Context>(::DataManager)

    /**
     * Get local app cache directory
     */
    override val localCacheDir: File get() {
        return context.cacheDir
    }

    /**
     * Get AppDatabase instance for further database operation
     */
    override val appDatabase: AppDatabase get() {
        return AppDatabase.getInstance(context.applicationContext)
    }

    /**
     * Get SharedPreferenceManager instance
     */
    override val sharedPreferenceManager: SharedPreferenceManager get() {
        return SharedPreferenceManager.getInstance(context.applicationContext)
    }

    /**
     * App unique id, taken from the context's uuid
     */
    override val appUniqueId: String get() = context.getUuid()!!

    /**
     * App unique id, taken from the context's uuid
     */
    override val uuid: String get() = context.getUuid()!!

    override val assetManager: AssetManager get() {
        return context.assets
    }

    override val appContentResolver: ContentResolver get() {
        return context.contentResolver
    }

    override fun isNetworkConnected(): Boolean {
        return context.isInternetConnected()
    }

    override val defaultLanguage: String get() {
        return LocaleHelper.getLanguage(context)
    }

    override val pubNubManager: PubNubManager get() {
        return PubNubManager.getInstance(context)
    }

    override val storage: Storage get() {
        // A fresh Storage is constructed on every read, so no Storage state is shared between
        // callers.
        return Storage(context)
    }

    override fun getStringRes(@StringRes resId: Int) = try {
        context.getString(resId)
    } catch (e: Exception) {
        // For example, an unknown resId makes getString throw Resources.NotFoundException, which
        // is recorded and turned into an empty string.
        FirebaseCrashlytics.getInstance().recordException(e)
        ""
    }

    /**
     * The varargs are spread into getString, so a format string that does not match formatArgs
     * also ends in the catch and returns an empty string.
     */
    override fun getStringRes(@StringRes resId: Int, vararg formatArgs: Any?) = try {
        context.getString(resId, *formatArgs)
    } catch (e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        ""
    }

}
