/*
 * Room access to the app_config table, which returns reads as RxJava Singles and saves
 * synchronously.
 */
package com.fenroro.connect.dao.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.fenroro.connect.dao.db.DBConstants.TABLE_APP_CONFIG
import com.fenroro.connect.model.configuration.AppConfigDetail

import io.reactivex.Single

@Dao
interface AppDao {

    @Query("SELECT * from $TABLE_APP_CONFIG ORDER BY id desc limit 1")
    fun getAppConfig(): Single<AppConfigDetail>

    @Query("SELECT * from $TABLE_APP_CONFIG where id=:id")
    fun getAppConfigById(id:Int): Single<AppConfigDetail>

    /**
     * REPLACE overwrites any row with the same id, and the returned Long is the row id of the
     * inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveConfig(appDetail: AppConfigDetail): Long
}
