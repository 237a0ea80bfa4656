/*
 * The doctor's end of a call for tests: a real PubNub client connected to the test server that
 * collects every message arriving on its channels and can publish raw JSON. Subscribing happens in
 * the constructor, which waits until presence reports the doctor on each channel, so nothing
 * published afterwards is missed. `answer` waits for an offer in the inbox, builds a WebRTC peer,
 * sends its answer and candidate back on the patient's channel, and applies the patient's
 * candidate. `await` drives Robolectric's main looper in step with real time until a condition
 * holds; the other waits in this file and in the tests rely on it.
 */
package com.fenroro.connect.ui.call

import android.os.Looper
import com.fenroro.connect.BuildConfig
import com.fenroro.connect.pubnub.PNSubscribeCallback
import com.fenroro.connect.ui.call.webrtc.CustomPeerConnectionObserver
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The doctor's side for tests: a client of the real PubNub SDK on the stand-in network, keeping what
 * arrives on its channels, and answering calls with the WebRTC stand-in's engine.
 */
class Doctor(private val uuid: String, vararg channels: String) {
    private val pubNub = PubNub(PNConfiguration().apply {
        subscribeKey = BuildConfig.PUBNUB_SUBSCRIBE_KEY
        publishKey = BuildConfig.PUBNUB_PUBLISH_KEY
        origin = BuildConfig.PUBNUB_ORIGIN
        // Plain, unencrypted connections to the configured origin.
        isSecure = false
        uuid = this@Doctor.uuid
    })
    /**
     * SDK threads append to this list while the test thread searches it, so it must be safe to
     * read while another thread writes.
     */
    private val inbox = CopyOnWriteArrayList<JsonObject>()

    init {
        pubNub.addListener(object : PNSubscribeCallback("Doctor") {
            override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
                inbox += pnMessageResult.message.asJsonObject
            }
        })
        if (channels.isNotEmpty()) {
            pubNub.subscribe().channels(channels.toList()).execute()
            // Blocks until presence lists this client on every channel, so the patient's first
            // publish cannot arrive before the subscription is live.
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
        // The message is not removed from the inbox, so the same predicate returns the same
        // message on every later call.
        return inbox.first(accept)
    }

    /** Answers the [patient]'s offer once the patient is on its channel; its candidate is published before its answer. */
    fun answer(patient: String) {
        // The offer is the first collected packet that carries an `sdp` field.
        val offer = received { it["packet"].asJsonObject.has("sdp") }["packet"].asJsonObject["sdp"].asString
        val sdp = object : SdpObserver {
            var created: SessionDescription? = null
            override fun onCreateSuccess(sdp: SessionDescription) { created = sdp }
            override fun onSetSuccess() {}
            // Any failure to create or apply a description throws and fails the test.
            override fun onCreateFailure(error: String) = throw AssertionError(error)
            override fun onSetFailure(error: String) = throw AssertionError(error)
        }
        val peer = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(emptyList(),
            object : CustomPeerConnectionObserver {
                // Each local candidate is published on the patient's channel with `sdpMLineIndex`
                // fixed at 0.
                override fun onIceCandidate(candidate: IceCandidate) = publish(patient,
                    """{"number":"$uuid","packet":{"sdpMid":"${candidate.sdpMid}","sdpMLineIndex":0,"candidate":"${candidate.sdp}"}}""")
            })!!
        peer.setRemoteDescription(sdp, SessionDescription(SessionDescription.Type.OFFER, offer))
        peer.createAnswer(sdp, MediaConstraints())
        // The answer is sent only once the patient is subscribed to its own channel, so the
        // patient cannot miss it.
        await { isPresent(patient, patient) }
        peer.setLocalDescription(sdp, sdp.created!!)
        // `JsonPrimitive` quotes and escapes the SDP text, which contains line breaks and
        // characters that would break the JSON template.
        publish(patient, """{"number":"$uuid","packet":{"type":"answer","sdp":${JsonPrimitive(sdp.created!!.description)}}}""")
        // Waits for the patient's first candidate packet and applies it, completing the exchange
        // on both sides.
        val candidate = received { it["packet"].asJsonObject.has("candidate") }["packet"].asJsonObject
        peer.addIceCandidate(IceCandidate(candidate["sdpMid"].asString, candidate["sdpMLineIndex"].asInt, candidate["candidate"].asString))
    }

    fun stop() = pubNub.destroy()
}

/** Runs the main looper, its clock keeping pace with the real one, until [done], for ten seconds at most. */
fun await(done: () -> Boolean) {
    // Ten seconds of real time, after which `check` throws "Timed out".
    val end = System.currentTimeMillis() + 10_000
    // The condition is checked before the first sleep, so a condition that already holds returns
    // at once.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
        // Moves the looper's clock forward by the 20 ms just slept, so delayed tasks run as they
        // would in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
