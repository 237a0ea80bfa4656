package com.fenroro.connect

/**
 * Build settings that a Gradle build would generate; here a plain source file. The servers are
 * the stand-ins of stubs/server on this machine.
 */
object BuildConfig {
    /**
     * Room schema version; AppDatabase's migrations run up to 6.
     */
    const val ROOM_DATABASE_VERSION = 6

    /**
     * Retrofit needs the trailing slash, and every ApiService path resolves under it.
     */
    const val API_BASE_URL = "http://localhost:18080/api/"
    const val PUBNUB_SERVICE_URL = "http://localhost:18080/pubnub/"

    /**
     * Host and port without a scheme; PubNubManager turns TLS off, so the client connects in plain
     * text.
     */
    const val PUBNUB_ORIGIN = "localhost:18081"
    const val PUBNUB_PUBLISH_KEY = "pub-c-fenroro-connect"
    const val PUBNUB_SUBSCRIBE_KEY = "sub-c-fenroro-connect"
}
