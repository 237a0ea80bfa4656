/*
 * Holds immutable settings for a peer connection: video size, frame rate, bitrate and codec
 * options, plus the audio codec and audio-processing switches.
 */
package com.fenroro.connect.ui.call.webrtc

/**
 * Peer connection parameters.
 */
class PeerConnectionParameters
/**
 * Video options and audioStartBitrate have defaults, such as 640 by 450 at 30 fps, but every audio
 * flag after them must be passed explicitly.
 */
constructor(
    val videoCallEnabled: Boolean = true,
    val tracing: Boolean = false,
    val videoWidth: Int = 640,
    val videoHeight: Int = 450,
    val videoFps: Int = 30,
    val videoMaxBitrate: Int = 0,
    val videoCodec: String = "H264 High",
    val videoCodecHwAcceleration: Boolean = true,
    val videoFlexfecEnabled: Boolean = false,
    val audioStartBitrate: Int = 0,

    val audioCodec: String,
    val noAudioProcessing: Boolean,
    val aecDump: Boolean,
    val saveInputAudioToFile: Boolean,
    val useOpenSLES: Boolean,
    val disableBuiltInAEC: Boolean,
    val disableBuiltInAGC: Boolean,
    val disableBuiltInNS: Boolean,
    val disableWebRtcAGCAndHPF: Boolean,
    val enableRtcEventLog: Boolean,
)
