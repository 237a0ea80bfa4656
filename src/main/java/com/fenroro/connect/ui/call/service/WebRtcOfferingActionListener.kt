package com.fenroro.connect.ui.call.service

import org.webrtc.SessionDescription

/**
 * Hears how an offer made by this side went.
 */
interface WebRtcOfferingActionListener {

    /**
     * The offer, already set as the local description, to be sent to the other side.
     */
    fun onOfferRemoteDescription(localSessionDescription: SessionDescription)

    /**
     * Called with the failure text when creating or setting the offer, or setting the remote
     * answer, fails.
     */
    fun onError(error: String)
}
