package com.fenroro.connect.utils

import com.google.gson.JsonObject
import org.webrtc.PeerConnection

object Constants {

    /**
     * Public STUN servers for the peer connection.
     */
    @Suppress("DEPRECATION")
    fun defaultIceServers(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer("stun:stun.l.google.com:19302"),
        PeerConnection.IceServer("stun:stun1.l.google.com:19302")
    )

    /**
     * The signalling packet that ends a call, as the call service reads it:
     * {"number": <sender>, "packet": {"hangup": true}}.
     */
    fun generateHangupPacket(number: String?): JsonObject = JsonObject().apply {
        // A missing number is sent as an empty string, so the key is always present.
        addProperty("number", number ?: "")
        add("packet", JsonObject().apply { addProperty("hangup", true) })
    }
}
