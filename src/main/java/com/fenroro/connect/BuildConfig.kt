package com.fenroro.connect

/**
 * Build settings that a Gradle build would generate; here a plain source file.
 */
object BuildConfig {
    /**
     * Room schema version; AppDatabase's migrations run up to 5.
     */
    const val ROOM_DATABASE_VERSION = 5
}
