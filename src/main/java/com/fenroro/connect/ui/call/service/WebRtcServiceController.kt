/*
 * Runs the signaling side of a one-to-one video call: PubNub channels carry the offer, answer, ICE
 * candidates and hangup packets that a WebRtcClient peer connection needs. Local offers, answers
 * and candidates from the client's listeners are wrapped with the session id and the local channel
 * and published to the remote channel. Incoming messages on the subscribed local channel are
 * filtered by sender and routed back into the client. The peer connection is built in
 * attachService; connectTo creates the offer at once if that has finished, or flags it for the end
 * of initialization. Connection-state changes update connectionState, drive a once-per-second
 * call-duration ticker and reach the listener on the main thread; closeConnection stops the
 * ticker, disposes the client and clears both channels.
 */
package com.fenroro.connect.ui.call.service

import android.os.Handler
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import com.fenroro.connect.pubnub.PubNubManager
import com.fenroro.connect.ui.call.webrtc.PeerConnectionListener
import com.fenroro.connect.ui.call.webrtc.WebRtcClient
import com.fenroro.connect.utils.Constants

import java.util.concurrent.ExecutorService

import org.json.JSONException
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

/**
 * Holds the per-call state shared by the PubNub callback, the WebRtcClient listeners and the
 * public call controls, and relays between them.
 */
class WebRtcServiceController(private val webRtcClient: WebRtcClient,
                              private val pubNubManager: PubNubManager,
                              val singleThreadExecutor: ExecutorService,
                              val mainThreadHandler: Handler) : BaseServiceController<WebRtcServiceFacade>() {

    private val pubNub: PubNub = pubNubManager.pubNub
    /**
     * Set by subscribeTo and sent as "number" in every outgoing packet so the peer can check the
     * sender; cleared by closeConnection.
     */
    private var localChannel: String? = null
    /**
     * The publish target for every packet, and the only sender whose incoming packets are
     * accepted; while null, all incoming messages are dropped.
     */
    private var remoteChannel: String? = null
    /**
     * Set by connectTo when it runs before initializeWebRtc has finished, so the offer is created
     * at the end of initialization instead.
     */
    private var shouldCreateOffer: Boolean = false
    private var finishedInitializing: Boolean = false
    var connectionState: PeerConnectionState
    /**
     * Taken from the PubNub configuration uuid and sent as "id" in every outgoing packet.
     */
    var sessionId: String
    var serviceListener: WebRtcServiceListener? = null
    // Subscribe Callback Listener
    private val subscribeReceiver: SubscribeCallback
    /**
     * elapsedRealtime at the last CONNECTED state; for example, 65,000 ms later the ticker shows
     * 65 s, formatted as "01:05".
     */
    private var connectedAt = 0L
    // Reports the time since the call connected to the listener each second, on the main thread.
    private val callDurationTicker = object : Runnable {
        override fun run() {
            serviceListener?.callDuration(DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - connectedAt) / 1000))
            // Reposts itself, so it runs until removeCallbacks is called, either on a new
            // CONNECTED state or in closeConnection.
            mainThreadHandler.postDelayed(this, 1000)
        }
    }

    init {
        this.connectionState = PeerConnectionState.NONE
        this.sessionId = pubNub.configuration.uuid
        subscribeReceiver = object : SubscribeCallback() {
            override fun status(pubnub: PubNub, status: PNStatus) {
                Log.d("PNCallback",status.category.name)
            }

            override fun message(pubnub: PubNub, message: PNMessageResult) {
                Log.d("PNCallback","pnMessageResult - ${message.channel} and ${message.message}")
                handlePubNubMessage(message)
            }

            override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {
                val channelName = presence.channel
                val event = presence.event
                Log.d("PNCallback","pnPresenceEventResult = ${presence.state} and $channelName and $event and ${presence.occupancy} and ${presence.hereNowRefresh}")
                presence.join?.forEach { Log.d("WebRtcService", "####Presence Join -> $it") }
                presence.leave?.forEach { Log.d("WebRtcService", "####Presence Leave -> $it") }
                // Any join on the local channel, including this client's own subscription, sets
                // the presence state on that channel to "Live".
                if (channelName == localChannel && event == "join") {
                    pubNubManager.setPresenceState(channelName, JsonObject().apply {
                        addProperty("status", "Live")
                    })
                }
            }

            override fun signal(pubnub: PubNub, signal: PNSignalResult) {
                Log.d("PNCallback","${signal.message}")
            }

            override fun user(pubnub: PubNub, userResult: PNUserResult) {
                Log.d("PNCallback", userResult.user.name)
            }

            override fun space(pubnub: PubNub, spaceResult: PNSpaceResult) {
                Log.d("PNCallback","${spaceResult.channel} and ${spaceResult.space}")
            }

            override fun membership(pubnub: PubNub, membershipResult: PNMembershipResult) {
                Log.d("PNCallback","${membershipResult.channel} and ${membershipResult.data}")
            }

            override fun messageAction(pubnub: PubNub, pnActionResult: PNMessageActionResult) {
                Log.d("PNCallback", pnActionResult.messageAction.value)
            }
        }
    }

    override fun attachService(service: WebRtcServiceFacade) {
        super.attachService(service)
        Log.d("WebRtcService", "attachService")
        // Initializes the peer connection as soon as a service is attached, so later connectTo
        // calls can create the offer directly.
        loadIceServers()
    }

    override fun detachService() {
        super.detachService()
        Log.d("WebRtcService", "detachService")
        // Only the message and presence callback is removed; this method does not touch the
        // channel subscription.
        pubNub.removeListener(subscribeReceiver)
    }

    fun subscribeTo(channel: String) {
        Log.d("WebRtcService", "subscribeTo $channel")
        this.localChannel = channel
        // Subscribes with presence so the join handling in subscribeReceiver can mark the local
        // channel as live.
        pubNub.subscribe().channels(mutableListOf(channel)).withPresence().execute()
        pubNub.addListener(subscribeReceiver)
    }

    fun connectTo(remoteUuid: String) {
        Log.d("WebRtcService", "connectTo $remoteUuid")
        remoteChannel = remoteUuid
        // Until initialization has run there is no peer connection to create an offer on, so the
        // request is deferred through shouldCreateOffer.
        if (finishedInitializing) {
            webRtcClient.createOffer()
        } else{
            shouldCreateOffer = true
        }
    }

    fun attachViews(localVideoView: SurfaceViewRenderer, remoteVideoView: SurfaceViewRenderer) {
        webRtcClient.attachViews(localVideoView, remoteVideoView)
    }

    fun detachViews() {
        webRtcClient.detachViews()
    }

    fun switchCamera() {
        webRtcClient.switchCamera()
    }

    fun enableCamera(isEnabled: Boolean) {
        webRtcClient.cameraEnabled = isEnabled
    }

    fun isCameraEnabled(): Boolean {
        return webRtcClient.cameraEnabled
    }

    fun enableMicrophone(enabled: Boolean) {
        webRtcClient.microphoneEnabled = enabled
    }

    fun isMicrophoneEnabled(): Boolean {
        return webRtcClient.microphoneEnabled
    }

    private fun loadIceServers() {
        Log.d("WebRtcService", "loadIceServers")
        // ICE servers come from the fixed list in Constants; there is no fetch, so initialization
        // happens synchronously inside attachService.
        initializeWebRtc(Constants.defaultIceServers())
    }

    private fun initializeWebRtc(iceServers: List<PeerConnection.IceServer>) {
        Log.d("WebRtcService", "initializeWebRtc")
        webRtcClient.initializePeerConnection(iceServers, object : PeerConnectionListener {
            override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
                Log.d("WebRtcService", "onIceConnectionChange: $iceConnectionState")
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                // NEW is reported as CONNECTING, and FAILED is reported as CLOSED, so the listener
                // never sees a separate failed state.
                connectionState = when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTING,
                    PeerConnection.PeerConnectionState.NEW -> PeerConnectionState.CONNECTING
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        webRtcClient.isConnected = true
                        connectedAt = SystemClock.elapsedRealtime()
                        // a connection that comes back restarts the one ticker rather than adding another
                        mainThreadHandler.removeCallbacks(callDurationTicker)
                        mainThreadHandler.postDelayed(callDurationTicker, 1000)
                        PeerConnectionState.CONNECTED
                    }
                    PeerConnection.PeerConnectionState.CLOSED -> PeerConnectionState.CLOSED
                    PeerConnection.PeerConnectionState.DISCONNECTED -> PeerConnectionState.DISCONNECTED
                    PeerConnection.PeerConnectionState.FAILED -> PeerConnectionState.CLOSED
                    else ->PeerConnectionState.NONE
                }
                Log.d("WebRtcService", "onConnectionChange: $newState - $connectionState")

                // Tears the call down on any terminal state. The isConnected check lets only the
                // first of these (or a hangup packet) react, because it sets isConnected to false;
                // a null value, as before any connection, still counts.
                if (newState == PeerConnection.PeerConnectionState.DISCONNECTED ||
                    newState == PeerConnection.PeerConnectionState.CLOSED ||
                    newState == PeerConnection.PeerConnectionState.FAILED) {

                    if (webRtcClient.isConnected == null || webRtcClient.isConnected == true) {
                        webRtcClient.isConnected = false
                        // The listener decides how to end the call; the service is stopped
                        // directly only when no listener is set.
                        if (serviceListener != null) {
                            serviceListener!!.disconnectedByUser()
                        } else {
                            if (service != null) {
                                service!!.stop()
                            }
                        }
                    }
                }
                // Posted to the main-thread handler so the listener receives state changes on the
                // main thread.
                mainThreadHandler.post {
                    if (serviceListener != null) {
                        serviceListener!!.peerConnectionStateChange(connectionState)
                    }
                }
            }

            override fun onIceCandidate(iceCandidate: IceCandidate) {
                sendIceCandidate(iceCandidate)
            }

            override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
                removeIceCandidates(iceCandidates)
            }

        }, object : WebRtcOfferingActionListener {
            override fun onOfferRemoteDescription(localSessionDescription: SessionDescription) {
                Log.d("WebRtcService", "onOfferRemoteDescription - ${localSessionDescription.type.canonicalForm()}")
                sendOffer(localSessionDescription)
            }

            override fun onError(error: String) {
                Log.e("WebRtcService", "Error in offering party: $error")
            }
        }, object : WebRtcAnsweringPartyListener {
            override fun onSuccess(localSessionDescription: SessionDescription) {
                Log.d("WebRtcService", "SendAnswer - ${localSessionDescription.type.canonicalForm()}")
                sendAnswer(localSessionDescription)
            }

            override fun onError(error: String) {
                Log.e("WebRtcService", "Error in answering party: $error")
            }
        })
        // Completes a connectTo call that arrived before the peer connection existed.
        if (shouldCreateOffer) {
            webRtcClient.createOffer()
        }
        // Set only after the peer connection is built, so connectTo takes the direct createOffer
        // path only from this point on.
        finishedInitializing = true
    }

    private fun sendIceCandidate(iceCandidate: IceCandidate) {
        Log.d("WebRtcService", "sendIceCandidate ${iceCandidate.sdp}")
        try {
            // The keys written here are the same ones handlePubNubMessage reads to rebuild the
            // candidate on the other side.
            val jsonIceCandidate = JSONObject()
            jsonIceCandidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex)
            jsonIceCandidate.put("sdpMid", iceCandidate.sdpMid)
            jsonIceCandidate.put("candidate", iceCandidate.sdp)
            // Send ICE to connected party.
            transmitPacket(remoteChannel, jsonIceCandidate)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun removeIceCandidates(iceCandidates: Array<IceCandidate>) {
        // Removed candidates are only logged and are not signaled to the peer.
        Log.d("WebRtcService", "removeIceCandidates $iceCandidates")
    }

    private fun sendOffer(localDescription: SessionDescription) {
        val type = localDescription.type.canonicalForm()
        Log.d("WebRtcService", "SendOffer - $type - $remoteChannel")
        // The offer packet is {type, sdp}, with the type in canonical form; the peer detects it
        // through the "sdp" key.
        val offer = JSONObject()
        offer.put("type", type)
        offer.put("sdp", localDescription.description)
        transmitPacket(remoteChannel, offer)
    }

    private fun sendAnswer(localDescription: SessionDescription) {
        val type = localDescription.type.canonicalForm()
        Log.d("WebRtcService", "send Answer - $type")
        // Same {type, sdp} shape as the offer; only the type value tells the receiver to treat it
        // as an answer.
        val answer = JSONObject()
        answer.put("type", type)
        answer.put("sdp", localDescription.description)
        transmitPacket(remoteChannel, answer)
    }

    /**
     * Wraps a packet as {packet, id: sessionId, number: localChannel} and publishes it with
     * storage disabled, so signaling is not kept in channel history. The optional response gets
     * true when the publish status has no error; all callers in this controller leave it null.
     */
    private fun transmitPacket(remoteUuid: String?, packet: JSONObject, response: ((Boolean) -> Unit)? = null) {
        try {
            val payload = JSONObject()
            payload.put("packet", packet)
            payload.put("id", sessionId)
            payload.put("number", localChannel)
            Log.d("WebRtcService", String.format("transmitPacket to - %s and %s", remoteUuid, payload))
            pubNub.publish()
                .shouldStore(false)
                .channel(remoteUuid)
                .message(payload)
                .async(object : PNCallback<PNPublishResult> {
                    override fun onResponse(result: PNPublishResult?, status: PNStatus) {
                        Log.d("WebRtcService", "Publish Success - ${result?.timetoken} and ${status.isError}")
                        response?.invoke(!status.isError)
                    }
                })
        } catch (e: JSONException) {
            e.printStackTrace()
            // A packet that cannot be built is treated as fatal to the call, not as a dropped
            // message.
            handleCriticalException(e)
        }
    }

    /**
     * Records the error to Crashlytics, then on the main thread both notifies the listener and
     * stops the service. The disconnect paths do only one of these two.
     */
    private fun handleCriticalException(e: Throwable) {
        Log.d("WebRtcService", "handleCriticalException $e")
        FirebaseCrashlytics.getInstance().recordException(e)
        mainThreadHandler.post {
            if (serviceListener != null) {
                serviceListener!!.criticalWebRTCServiceException(e)
            }
            if (service != null) {
                service!!.stop()
            }
        }
    }

    /**
     * Publishes the hangup packet built by Constants for the local channel to the remote channel;
     * response receives true if the publish status has no error.
     */
    fun hangUp(response: (Boolean) -> Unit) {
        try {
            pubNub.publish()
                .shouldStore(false)
                .channel(remoteChannel)
                .message(Constants.generateHangupPacket(localChannel))
                .async(object : PNCallback<PNPublishResult> {
                    override fun onResponse(result: PNPublishResult?, status: PNStatus) {
                        Log.d("WebRtcService", "Publish Success - $result and $status")
                        response(!status.isError)
                    }
                })
        } catch (e: JSONException) {
            e.printStackTrace()
            handleCriticalException(e)
        }
    }

    /**
     * True only when a remote peer has been set by connectTo and it equals remoteUuid.
     */
    fun isUserConnected(remoteUuid: String): Boolean {
        return if (remoteChannel != null) {
            remoteUuid == remoteChannel
        } else false
    }

    /**
     * Accepts a message only when a remote peer is set and the message's "number" equals
     * remoteChannel. Then it routes by packet key: "hangup" first, then "sdp", then "candidate".
     * For example, {"number":"B","packet":{"candidate":...}} with remoteChannel "B" reaches the
     * ICE branch.
     */
    private fun handlePubNubMessage(pnMessageResult: PNMessageResult) {
        Log.d("WebRtcService", "handlePubNubMessage ${pnMessageResult.message}")
        var remoteUuid: String? = null
        val channelName = pnMessageResult.channel
        val message: JsonElement = pnMessageResult.message
        val jsonElement = message.asJsonObject
        Log.d("WebRtcService", "Subscribe Success - $channelName - $remoteChannel")
        if (remoteChannel == null) {
            return
        }
        if (!jsonElement.has("number")) {
            return
        } else {
            remoteUuid = jsonElement["number"].asString
        }
        if (remoteChannel == null || remoteChannel != remoteUuid) {
            return
        }
        if (!jsonElement.has("packet")) {
            return
        }
        val packet = jsonElement["packet"].asJsonObject
        if (packet.has("hangup")) {
            Log.d("WebRtcService", "JSON_HANGUP $packet")
            var requestFeedback = false
            try {
                // "request_patient_feedback" is optional; if it is missing or cannot be read, the
                // exception is swallowed and feedback stays false.
                if (packet.has("request_patient_feedback")) {
                    requestFeedback = packet["request_patient_feedback"].asBoolean
                }
            } catch (ignored: Exception) {
            }
            mainThreadHandler.post {
               // Uses the same guard as the connection-state callback, so a hangup followed by a
               // DISCONNECTED state ends the call only once.
               if(webRtcClient.isConnected == null || webRtcClient.isConnected == true){
                   webRtcClient.isConnected = false
                   if(serviceListener != null){
                       serviceListener!!.disconnectedByUser(requestFeedback)
                   }
                   else {
                       if (service != null) {
                           service!!.stop()
                       }
                   }
               }
            }
            return
        } else if (packet.has("sdp")) {
            val type = packet["type"].asString
            // The canonical form such as "offer" maps to Type.OFFER. Types other than OFFER and
            // ANSWER are parsed but then ignored.
            val sessionDescriptionType = SessionDescription.Type.fromCanonicalForm(type)
            Log.d("WebRtcService", "JSON_SDP - $type - $sessionDescriptionType")
            if (sessionDescriptionType.toString() == "OFFER") {
                val sdp = packet["sdp"].asString
                val offer = SessionDescription(sessionDescriptionType, sdp)
                webRtcClient.handleRemoteOffer(offer)
            } else if (sessionDescriptionType.toString() == "ANSWER") {
                val sdp = packet["sdp"].asString
                val answer = SessionDescription(sessionDescriptionType, sdp)
                webRtcClient.handleRemoteAnswer(answer)
            }
        } else if (packet.has("candidate")) {
            Log.d("WebRtcService", "JSON_ICE $packet")
            // Reads the three keys that sendIceCandidate writes and passes the rebuilt candidate
            // to the peer connection.
            val mid = packet["sdpMid"].asString
            val index = packet["sdpMLineIndex"].asInt
            val candidate = packet["candidate"].asString
            val iceCandidate = IceCandidate(mid, index, candidate)
            webRtcClient.addRemoteIceCandidate(iceCandidate)
        }
    }

    fun closeConnection() {
        // Stopping the ticker first keeps it from reporting a duration after the call is closed.
        mainThreadHandler.removeCallbacks(callDurationTicker)
        webRtcClient.isConnected = false
        webRtcClient.dispose()
        // Clearing remoteChannel makes handlePubNubMessage drop any late packets from the old
        // peer.
        remoteChannel = null
        if(localChannel != null){
            // The local channel is passed to the manager's disconnect only if one was subscribed,
            // then cleared so a repeated close skips it.
            pubNubManager.disconnect(localChannel!!)
            localChannel = null
        }
    }


    companion object {
        private const val TAG = "WebRtcService"
    }
}
