/*
 * Callback contract for ICE candidates being added or removed, and for ICE and overall
 * peer-connection state changes; VideoPeerConnectionObserver forwards these events here.
 */
package com.fenroro.connect.ui.call.webrtc

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

interface PeerConnectionListener {

    fun onIceCandidate(iceCandidate: IceCandidate)

    fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>)

    fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState)

    fun onConnectionChange(newState: PeerConnection.PeerConnectionState)
}
