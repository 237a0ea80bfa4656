package com.fenroro.connect.ui.call.service

/**
 * The call's connection state as the call screen shows it; [value] is the text shown.
 */
enum class PeerConnectionState(val value: String) {
    /**
     * Unlike CLOSED, this text says only that the link is down, not that the call has ended.
     */
    NONE(""),
    CONNECTING("Connecting..."),
    CONNECTED("Connected"),
    DISCONNECTED("Disconnected"),
    CLOSED("Call ended")
}
