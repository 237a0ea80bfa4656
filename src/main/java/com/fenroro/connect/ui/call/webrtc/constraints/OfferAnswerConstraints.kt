/*
 * Maps each offer or answer constraint to its WebRTC key name, and turns a Boolean into a
 * key-value pair for building MediaConstraints.
 */
package com.fenroro.connect.ui.call.webrtc.constraints

import org.webrtc.MediaConstraints

/**
 * Extra constraints for offer or answer
 */
enum class OfferAnswerConstraints(override val constraintString: String) :
        WebRtcConstraint<Boolean> {
    OFFER_TO_RECEIVE_AUDIO("OfferToReceiveAudio"),

    OFFER_TO_RECEIVE_VIDEO("OfferToReceiveVideo"),

    VOICE_ACTIVITY_DETECTION("VoiceActivityDetection"),

    ICE_RESTART("IceRestart"),

    GOOG_USE_RTP_MUX("googUseRtpMUX");

    override fun toKeyValuePair(value: Boolean): MediaConstraints.KeyValuePair {
        // Writes the flag as lowercase "true" or "false", overriding the interface default that
        // would use toString.
        val boolValue = if (value) "true" else "false"
        return MediaConstraints.KeyValuePair(constraintString, boolValue)
    }
}
