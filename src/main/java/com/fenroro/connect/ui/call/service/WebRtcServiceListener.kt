package com.fenroro.connect.ui.call.service

/**
 * The service holds at most one listener; attaching replaces it, detaching clears it to null.
 */
interface WebRtcServiceListener {

    /**
     * Fires when service detect connection state change.
     */
    fun peerConnectionStateChange(connectionState: PeerConnectionState)

    /**
     * Fires when the other side disconnected.
     */
    fun disconnectedByUser(feedbackRequested: Boolean = false)

    /**
     * Fires on a critical exception in the service.
     */
    fun criticalWebRTCServiceException(throwable: Throwable)

    /**
     * Notify the display of the time since the start of the call
     */
    fun callDuration(duration: String)
}
