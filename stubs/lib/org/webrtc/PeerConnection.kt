/*
 * Stand-in for org.webrtc (Google WebRTC), whose media engine is Android native code that can't load on
 * the JVM: only the members the app calls. Offers and answers are SDP text, each connection gathers one
 * loopback host candidate after its local description is set, and two connections in this process whose
 * descriptions and candidates were exchanged connect and pass each other's video frames. No network.
 */
package org.webrtc

import java.util.UUID
import kotlin.random.Random

class PeerConnection internal constructor(private val observer: Observer) {
    class IceServer @JvmOverloads constructor(val uri: String, val username: String? = "", val password: String? = "")

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
    }

    /** One m= section of a remote description. */
    private class Section(val kind: String, var dir: String = "sendrecv", var mid: String, var msid: String = "")

    private val ufrag = hex(8)
    private val pwd = hex(24)
    private val fingerprint = (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }
    private val session = Random.nextLong(1, Long.MAX_VALUE)
    private val streams = mutableListOf<MediaStream>()
    private var remote = listOf<Section>()
    private var remoteUfrag: String? = null
    private var remoteStream: MediaStream? = null
    private var candidates = 0
    private var gathered = false
    private var peer: PeerConnection? = null
    private var signaling = SignalingState.STABLE
    private var state = PeerConnectionState.NEW
    private val sender = VideoSink { frame -> peer?.remoteStream?.videoTracks?.forEach { it.deliver(frame) } }
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    init {
        synchronized(LINKS) { LINKS[ufrag] = this }
    }

    fun signalingState() = signaling
    fun connectionState() = state

    /**
     * Renegotiation is signalled at once, inside this call, whereas the real class raises
     * onRenegotiationNeeded later from its signaling thread.
     */
    fun addStream(stream: MediaStream): Boolean {
        streams += stream
        observer.onRenegotiationNeeded()
        return true
    }

    /**
     * Observer calls here happen before this method returns, on the caller's thread; the real
     * class makes them later, on its own signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (signaling == SignalingState.CLOSED) return observer.onCreateFailure("PeerConnection is closed")
        val pairs = constraints.mandatory + constraints.optional
        val sections = listOf("audio", "video").mapNotNull { kind ->
            val recv = pairs.lastOrNull { it.key.equals("OfferToReceive$kind", true) }?.value?.toBoolean() ?: sends(kind)
            if (sends(kind) || recv) kind to dir(sends(kind), recv) else null
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(true, sections.mapIndexed { i, s -> Triple(s.first, s.second, "$i") })))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) return observer.onCreateFailure("Called in wrong state: $signaling")
        val sections = remote.map { Triple(it.kind, dir(sends(it.kind) && "recv" in it.dir, it.dir.startsWith("send")), it.mid) }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(false, sections)))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_LOCAL_OFFER.takeIf { signaling == SignalingState.STABLE || signaling == it }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_REMOTE_OFFER }
            else -> null
        } ?: return observer.onSetFailure("Failed to set local ${sdp.type.canonicalForm()} in state $signaling")
        localDescription = sdp
        signal(next)
        observer.onSetSuccess()
        val mid = Regex("a=mid:(\\S+)").find(sdp.description)?.groupValues?.get(1)
        if (!gathered && mid != null) {
            gathered = true
            // Gathering events and the candidate are reported inside this call, whereas the real
            // class gathers candidates in the background once the local description is set and
            // reports them from its own threads.
            this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
            this.observer.onIceCandidate(IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " +
                "${Random.nextInt(49152, 65536)} typ host generation 0 ufrag $ufrag network-id 1"))
            this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        }
        progress()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        val lines = sdp.description.lines().map { it.trim() }
        val theirs = lines.firstOrNull { it.startsWith("a=ice-ufrag:") }?.substringAfter(':')
        val next = when (sdp.type) {
            SessionDescription.Type.OFFER -> SignalingState.HAVE_REMOTE_OFFER.takeIf { signaling == SignalingState.STABLE || signaling == it }
            SessionDescription.Type.ANSWER -> SignalingState.STABLE.takeIf { signaling == SignalingState.HAVE_LOCAL_OFFER }
            else -> null
        }
        // Only the signaling state, a first line of v=0 and an ice-ufrag line are checked here;
        // the real class rejects any description its SDP parser cannot fully read or apply.
        if (next == null || lines.first() != "v=0" || theirs == null) {
            return observer.onSetFailure("Failed to set remote ${sdp.type.canonicalForm()} in state $signaling")
        }
        val sections = mutableListOf<Section>()
        for (l in lines) when {
            l.startsWith("m=") -> sections += Section(l.substring(2).substringBefore(' '), mid = "${sections.size}")
            l in DIRECTIONS -> sections.lastOrNull()?.dir = l.substring(2)
            l.startsWith("a=mid:") -> sections.lastOrNull()?.mid = l.substringAfter(':')
            l.startsWith("a=msid:") -> sections.lastOrNull()?.msid = l.substringAfter(':')
        }
        remote = sections
        remoteUfrag = theirs
        remoteDescription = sdp
        signal(next)
        val sending = sections.filter { it.dir.startsWith("send") }
        if (remoteStream == null && sending.isNotEmpty()) {
            val stream = MediaStream(sending.first().msid.substringBefore(' ').ifEmpty { "remote" })
            sending.forEachIndexed { i, s ->
                val id = s.msid.substringAfter(' ', "").ifEmpty { "${s.kind}$i" }
                if (s.kind == "audio") stream.addTrack(AudioTrack(id)) else if (s.kind == "video") stream.addTrack(VideoTrack(id))
            }
            remoteStream = stream
            this.observer.onAddStream(stream)
            (stream.audioTracks + stream.videoTracks).forEach { this.observer.onAddTrack(RtpReceiver(it), arrayOf(stream)) }
        }
        observer.onSetSuccess()
        progress()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        // Only the candidate: prefix is checked and the count alone lets progress() connect; its
        // address, port and ufrag are never parsed, whereas the real class parses the candidate
        // and returns false on malformed text.
        if (remoteDescription == null || signaling == SignalingState.CLOSED || !candidate.sdp.startsWith("candidate:")) return false
        candidates++
        progress()
        return true
    }

    fun close() {
        if (signaling == SignalingState.CLOSED) return
        signaling = SignalingState.CLOSED
        state = PeerConnectionState.CLOSED
        streams.forEach { s -> s.videoTracks.forEach { it.removeSink(sender) } }
        synchronized(LINKS) {
            LINKS.remove(ufrag)
            val p = peer ?: return
            peer = null
            if (p.peer === this) {
                p.peer = null
                p.move(PeerConnectionState.DISCONNECTED)
            }
        }
    }

    fun dispose() = close()

    private fun sends(kind: String) = streams.any { (if (kind == "audio") it.audioTracks else it.videoTracks).isNotEmpty() }

    private fun dir(send: Boolean, recv: Boolean) = if (send) if (recv) "sendrecv" else "sendonly" else if (recv) "recvonly" else "inactive"

    private fun sdp(offer: Boolean, sections: List<Triple<String, String, String>>): String {
        val b = StringBuilder("v=0\r\no=- $session 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            .append("a=group:BUNDLE ${sections.joinToString(" ") { it.third }}\r\na=msid-semantic: WMS ${streams.joinToString(" ") { it.id }}\r\n")
        for ((kind, dir, mid) in sections) {
            val (types, codecs) = CODECS[kind]!!
            b.append("m=$kind 9 UDP/TLS/RTP/SAVPF $types\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=fingerprint:sha-256 $fingerprint\r\n")
                .append("a=setup:${if (offer) "actpass" else "active"}\r\na=mid:$mid\r\na=$dir\r\n")
            if (dir.startsWith("send")) {
                val s = streams.first { (if (kind == "audio") it.audioTracks else it.videoTracks).isNotEmpty() }
                b.append("a=msid:${s.id} ${(if (kind == "audio") s.audioTracks[0] else s.videoTracks[0]).id()}\r\n")
            }
            b.append("a=rtcp-mux\r\n").append(codecs)
        }
        return b.toString()
    }

    private fun signal(next: SignalingState) {
        if (next == signaling) return
        signaling = next
        observer.onSignalingChange(next)
    }

    private fun move(next: PeerConnectionState) {
        state = next
        observer.onIceConnectionChange(if (next == PeerConnectionState.CONNECTING) IceConnectionState.CHECKING else IceConnectionState.valueOf(next.name))
        observer.onConnectionChange(next)
    }

    /** Checking once both descriptions are set; connected once the peer here holds our candidate and we hold its. */
    private fun progress(): Unit = synchronized(LINKS) {
        if (signaling != SignalingState.STABLE || remoteDescription == null || localDescription == null) return
        if (state == PeerConnectionState.NEW) move(PeerConnectionState.CONNECTING)
        val p = LINKS[remoteUfrag] ?: return
        if (state == PeerConnectionState.CONNECTING && p.state == PeerConnectionState.CONNECTING &&
            candidates > 0 && p.candidates > 0 && p.remoteUfrag == ufrag) {
            link(p)
            p.link(this)
        }
    }

    private fun link(p: PeerConnection) {
        peer = p
        streams.forEach { s -> s.videoTracks.forEach { it.addSink(sender) } }
        move(PeerConnectionState.CONNECTED)
    }

    private companion object {
        val LINKS = HashMap<String, PeerConnection>()
        val DIRECTIONS = setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")
        val CODECS = mapOf(
            "audio" to ("111" to "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"),
            "video" to ("96 98" to "a=rtpmap:96 VP8/90000\r\na=rtpmap:98 H264/90000\r\n" +
                "a=fmtp:98 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=640c1f\r\n"))

        fun hex(n: Int) = UUID.randomUUID().toString().replace("-", "").take(n)
    }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String) {
    override fun toString() = "$sdpMid:$sdpMLineIndex:$sdp"
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm() = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
    val optional = mutableListOf<KeyValuePair>()
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track() = track
}

class DataChannel private constructor()
