package com.fenroro.connect.ui.call

import android.os.Looper
import com.fenroro.connect.BuildConfig
import com.fenroro.connect.pubnub.PNSubscribeCallback
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The doctor's side for tests: a client of the real PubNub SDK on the stand-in network, keeping what
 * arrives on its channels.
 */
class Doctor(private val uuid: String, vararg channels: String) {
    private val pubNub = PubNub(PNConfiguration().apply {
        subscribeKey = BuildConfig.PUBNUB_SUBSCRIBE_KEY
        publishKey = BuildConfig.PUBNUB_PUBLISH_KEY
        origin = BuildConfig.PUBNUB_ORIGIN
        isSecure = false
        uuid = this@Doctor.uuid
    })
    private val inbox = CopyOnWriteArrayList<JsonObject>()

    init {
        pubNub.addListener(object : PNSubscribeCallback("Doctor") {
            override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
                inbox += pnMessageResult.message.asJsonObject
            }
        })
        if (channels.isNotEmpty()) {
            pubNub.subscribe().channels(channels.toList()).execute()
            channels.forEach { await { isPresent(it, uuid) } }
        }
    }

    fun isPresent(channel: String, who: String) = pubNub.hereNow().channels(listOf(channel)).includeUUIDs(true).sync()
        ?.channels?.get(channel)?.occupants.orEmpty().any { it.uuid == who }

    fun publish(channel: String, json: String) {
        pubNub.publish().channel(channel).message(JsonParser.parseString(json)).sync()
    }

    /** The first message received that [accept] takes, waiting for it if need be. */
    fun received(accept: (JsonObject) -> Boolean): JsonObject {
        await { inbox.any(accept) }
        return inbox.first(accept)
    }

    fun stop() = pubNub.destroy()
}

/** Runs the main looper, its clock keeping pace with the real one, until [done], for ten seconds at most. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
