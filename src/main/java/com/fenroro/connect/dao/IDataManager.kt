/*
 * Declares one access point that joins network and string-resource access with app-wide handles:
 * identifiers, language, content resolver, preferences, the Room database, file storage, the cache
 * directory, assets and the PubNub manager. Only read-only properties are declared, so each
 * implementation decides how every handle is built.
 */
package com.fenroro.connect.dao

import android.content.ContentResolver
import android.content.res.AssetManager

import com.fenroro.connect.dao.db.AppDatabase
import com.fenroro.connect.mvvm.INetworkManager
import com.fenroro.connect.mvvm.IStringRes
import com.fenroro.connect.preferences.SharedPreferenceManager
import com.fenroro.connect.pubnub.PubNubManager
import com.snatik.storage.Storage

import java.io.File

interface IDataManager :
    INetworkManager,
    IStringRes {

    val defaultLanguage: String
    val appUniqueId: String
    val uuid: String
    val appContentResolver: ContentResolver
    val sharedPreferenceManager: SharedPreferenceManager
    val appDatabase: AppDatabase
    val storage: Storage
    val localCacheDir: File
    val assetManager: AssetManager
    val pubNubManager: PubNubManager
}
