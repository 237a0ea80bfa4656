/*
 * Stand-in for org.webrtc (Google WebRTC), whose media engine is Android native code that can't load on
 * the JVM: the factory, media streams, tracks and sources. A video source hands its capturer's frames to
 * its enabled tracks, and a track to its sinks.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor(val context: Context) {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions() = InitializationOptions(context)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    private var disposed = false

    /** Null once disposed. The ICE servers go unused: candidates are local only. */
    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>, observer: PeerConnection.Observer) =
        if (disposed) null else PeerConnection(observer)

    fun createLocalMediaStream(label: String) = MediaStream(label)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id).also { source.tracks += it }
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    /**
     * The audio track here is tied to no source and carries no sound, unlike the real one, which
     * carries the audio source's samples.
     */
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun dispose() {
        disposed = true
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}

class MediaStream internal constructor(val id: String) {
    val audioTracks = mutableListOf<AudioTrack>()
    val videoTracks = mutableListOf<VideoTrack>()
    val preservedVideoTracks = mutableListOf<VideoTrack>()

    fun addTrack(track: AudioTrack) = audioTracks.add(track)
    fun addTrack(track: VideoTrack) = videoTracks.add(track)
}

abstract class MediaStreamTrack internal constructor(private val trackId: String) {
    @Volatile
    private var on = true

    fun id() = trackId
    fun enabled() = on

    fun setEnabled(enable: Boolean): Boolean {
        on = enable
        return true
    }

    open fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    override fun dispose() = sinks.clear()

    /**
     * A disabled track passes no frames here, while the real video track keeps feeding its sinks,
     * but with black frames instead.
     */
    internal fun deliver(frame: VideoFrame) {
        if (enabled()) sinks.forEach { it.onFrame(frame) }
    }
}

abstract class MediaSource internal constructor() {
    open fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor() : MediaSource() {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) = tracks.forEach { it.deliver(frame) }
    }

    override fun dispose() = tracks.clear()
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

/** One frame as ARGB pixels, row by row. */
class VideoFrame(val width: Int, val height: Int, val argb: IntArray, val timestampNs: Long)
