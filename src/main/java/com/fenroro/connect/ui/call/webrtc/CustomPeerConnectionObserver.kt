/*
 * Lets a class receive WebRTC peer connection events by implementing one interface and writing
 * bodies only for the events it needs. Every callback not overridden drops its event, so an
 * implementer that leaves onIceCandidate empty passes no local candidates on.
 */
package com.fenroro.connect.ui.call.webrtc

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * A [PeerConnection.Observer] whose callbacks do nothing, so implementations override only what they
 * handle.
 */
interface CustomPeerConnectionObserver : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
    override fun onIceCandidate(candidate: IceCandidate) {}
    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onDataChannel(dataChannel: DataChannel) {}
    override fun onRenegotiationNeeded() {}
    /**
     * onAddTrack is the one callback here declared with nullable parameters; an override must keep
     * those nullable types to match this Kotlin declaration.
     */
    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
}
