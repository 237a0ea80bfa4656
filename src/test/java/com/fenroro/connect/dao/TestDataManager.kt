package com.fenroro.connect.dao

import android.app.Application
import android.content.ContentResolver
import android.content.res.AssetManager
import com.fenroro.connect.dao.db.AppDatabase
import com.fenroro.connect.preferences.SharedPreferenceManager
import com.fenroro.connect.pubnub.PubNubManager
import com.snatik.storage.Storage
import java.io.File

/**
 * The app's IDataManager parts for tests of the data layer, with the network state settable.
 */
class TestDataManager(private val app: Application) : IDataManager {
    var connected = true

    override val defaultLanguage = "en"
    override val appUniqueId = "test-device"
    override val uuid = "test-device"
    override val appContentResolver: ContentResolver get() = app.contentResolver
    override val sharedPreferenceManager get() = SharedPreferenceManager.getInstance(app)
    override val appDatabase get() = AppDatabase.getInstance(app)
    override val storage get() = Storage(app)
    override val localCacheDir: File get() = app.cacheDir
    override val assetManager: AssetManager get() = app.assets
    override val pubNubManager get() = PubNubManager.getInstance(app)
    override fun isNetworkConnected() = connected
    override fun getStringRes(resId: Int) = app.getString(resId)
    override fun getStringRes(resId: Int, vararg formatArgs: Any?) = app.getString(resId, *formatArgs)
}
