package com.fenroro.connect.ui.call.service

import org.webrtc.SessionDescription

/**
 * Hears how the answer to the other side's offer went.
 */
interface WebRtcAnsweringPartyListener {

    /**
     * The answer, already set as the local description, to be sent to the other side.
     */
    fun onSuccess(localSessionDescription: SessionDescription)

    /**
     * Called with the failure text when setting the offer, or creating or setting the answer,
     * fails.
     */
    fun onError(error: String)
}
