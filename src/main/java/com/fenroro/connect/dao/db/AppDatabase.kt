/*
 * Defines the Room database that holds the user_detail and app_config tables and hands out one
 * shared instance per process. The first getInstance call builds it under a lock, later calls
 * return the same object, and the DAOs are reached through userDao and appDao. The build registers
 * migrations that move the schema from version 1 to 6 one step at a time, and Room runs the needed
 * chain on open: a version 3 file runs 3 to 4, 4 to 5 and 5 to 6. Two of these steps drop and
 * recreate a table, so the rows in that table are lost.
 */
package com.fenroro.connect.dao.db

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.fenroro.connect.BuildConfig
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.user.UserDetail

/**
 * The version comes from BuildConfig. A file at an older version needs a registered migration path
 * up to it, and because no destructive fallback is set, Room throws when no such path exists.
 * exportSchema is off, so no schema JSON is written at build time.
 */
@Database(
    entities = [UserDetail::class, AppConfigDetail::class],
    version = BuildConfig.ROOM_DATABASE_VERSION,
    exportSchema = false
)
/**
 * Room generates the subclass and the bodies of these abstract DAO getters.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun appDao(): AppDao

    companion object {

        // For Singleton instantiation
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * This is double-checked locking. The volatile read skips the lock once the database is
         * built, and the second null check inside synchronized stops two threads that both saw
         * null from building two databases.
         */
        @JvmStatic
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }

        // Create the database
        private fun buildDatabase(context: Context): AppDatabase {
            // Passing applicationContext stops the singleton from holding an Activity that was
            // given to getInstance. The file name is fixed, so each build opens the same
            // ConnectDB.db.
            return Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ConnectDB.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                .build()
        }

        /**
         * Replaces user_detail outright: the DROP discards every stored user row, and the table is
         * then recreated with the version 2 columns and id as its primary key.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d("AppDatabase", "####Migration_1_2 " + database.version)
                database.execSQL("DROP TABLE user_detail")
                // After migrating, Room checks that each table matches its entity. These column
                // names and types and the primary key must therefore agree with UserDetail, or
                // opening the database fails.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `user_detail` (" +
                            "`id` INTEGER, " +
                            "`patient_number` TEXT, " +
                            "`first_name` TEXT, " +
                            "`last_name` TEXT, " +
                            "`social_id` TEXT, " +
                            "`source` TEXT, " +
                            "`points_balance` TEXT, " +
                            "`email` TEXT, " +
                            "`mobile_number` TEXT, " +
                            "`gender` TEXT, " +
                            "`nationality_id` INTEGER, " +
                            "`contact_image` TEXT, " +
                            "`contact_profile` TEXT, " +
                            "`status` TEXT, " +
                            "`device_id` TEXT, " +
                            "`full_name` TEXT, " +
                            "`country_text` TEXT, " +
                            "`nationality_text` TEXT, " +
                            "PRIMARY KEY(`id`))"
                )
            }
        }
        /**
         * Only adds the app_config table and drops nothing, so user rows from version 2 carry
         * over.
         */
        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d("AppDatabase", "####Migration_2_3 " + database.version)
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `app_config` (" +
                            "`id` INTEGER, " +
                            "`name` TEXT, " +
                            "`welcome_screen_image` TEXT, " +
                            "`offline_image` TEXT, " +
                            "`primary_color` TEXT, " +
                            "`action_color` TEXT, " +
                            "`key` TEXT, " +
                            "`website` TEXT, " +
                            "`email` TEXT, " +
                            "`about_clinic` TEXT, " +
                            "`contact_number` TEXT, " +
                            "`address` TEXT, " +
                            "`status` INTEGER, " +
                            "`terms_and_conditions` TEXT, " +
                            "PRIMARY KEY(`id`))"
                )
            }
        }

        /**
         * Recreates app_config with camelCase column names plus logo, the Ar-suffixed variants,
         * the social links and the login image. Because of the DROP, AppDao.getAppConfig has no
         * row to return until saveConfig runs again.
         */
        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d("AppDatabase", "####Migration_3_4 " + database.version)
                database.execSQL("DROP TABLE app_config")
                // This layout must match AppConfigDetail column for column, for the same schema
                // check that applies to user_detail.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `app_config` (" +
                            "`id` INTEGER, " +
                            "`name` TEXT, " +
                            "`welcomeScreenImage` TEXT, " +
                            "`offlineImage` TEXT, " +
                            "`primaryColor` TEXT, " +
                            "`logo` TEXT, " +
                            "`actionColor` TEXT, " +
                            "`key` TEXT, " +
                            "`website` TEXT, " +
                            "`email` TEXT, " +
                            "`aboutClinic` TEXT, " +
                            "`aboutClinicAr` TEXT, " +
                            "`contactNumber` TEXT, " +
                            "`address` TEXT, " +
                            "`addressAr` TEXT, " +
                            "`status` INTEGER, " +
                            "`termsAndConditions` TEXT, " +
                            "`termsAndConditionsAr` TEXT, " +
                            "`tagline` TEXT, " +
                            "`taglineAr` TEXT, " +
                            "`facebookLink` TEXT, " +
                            "`twitterLink` TEXT, " +
                            "`instagramLink` TEXT, " +
                            "`loginScreenImage` TEXT, " +
                            "PRIMARY KEY(`id`))"
                )
            }
        }

        /**
         * Adds a nullable currency column to user_detail. Existing rows keep their data and hold
         * NULL in the new column.
         */
        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d("AppDatabase", "####Migration_4_5 " + database.version)
                database.execSQL(
                    "ALTER TABLE user_detail " +
                            "ADD COLUMN currency TEXT"
                )
            }
        }

        /**
         * Adds the PubNub user name and date of birth that UserDetail keeps; existing rows get NULL
         * until the next contact fetch saves the user again.
         */
        private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d("AppDatabase", "####Migration_5_6 " + database.version)
                // Each column needs its own statement, because SQLite's ALTER TABLE ADD COLUMN
                // adds only one column at a time.
                database.execSQL("ALTER TABLE user_detail ADD COLUMN pubnub_username TEXT")
                database.execSQL("ALTER TABLE user_detail ADD COLUMN date_of_birth TEXT")
            }
        }
    }
}
