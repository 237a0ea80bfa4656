/*
 * Room access to the user_detail table. It offers one-shot reads by id as Singles, an Observable
 * that emits again whenever the table changes, a lookup of the mobile number, a save that replaces
 * on conflict, and a delete of the whole table.
 */
package com.fenroro.connect.dao.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.fenroro.connect.dao.db.DBConstants.TABLE_USER_DETAIL
import com.fenroro.connect.model.user.UserDetail

import io.reactivex.Observable
import io.reactivex.Single

@Dao
interface UserDao {

    /**
     * When no row has this id, the Single signals an error instead of emitting null.
     */
    @Query("SELECT * from $TABLE_USER_DETAIL where id=:userId")
    fun getUserDetail(userId: Int): Single<UserDetail>

    @Query("SELECT * from $TABLE_USER_DETAIL where id=:userId")
    fun getObservableUserDetail(userId: Int): Observable<UserDetail>

    @Query("SELECT mobile_number from $TABLE_USER_DETAIL where id=:userId")
    fun getMobileNumber(userId: Int): Single<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveUserDetail(userDetail: UserDetail): Long

    /**
     * Removes every user row, not only the row for one id.
     */
    @Query("DELETE FROM $TABLE_USER_DETAIL")
    fun clearRecords()
}
