/*
 * Adapts peer-connection observer events to two narrower listeners. ICE candidate and
 * connection-state events go to PeerConnectionListener after the inherited handler runs. Added or
 * removed media streams become RemoteVideoListener calls. Every other event only delegates to the
 * inherited implementation.
 */
package com.fenroro.connect.ui.call.webrtc

import android.util.Log
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

class VideoPeerConnectionObserver(
    private val peerConnectionListener: PeerConnectionListener,
    private val remoteVideoListener: RemoteVideoListener
) : CustomPeerConnectionObserver {
    /**
     * This override and the ones after it, up to onIceCandidate, only call super and forward
     * nothing.
     */
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        super.onAddTrack(receiver, streams)
    }

    override fun onDataChannel(dataChannel: DataChannel) {
        super.onDataChannel(dataChannel)
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        super.onIceConnectionReceivingChange(receiving)
    }

    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
        super.onIceGatheringChange(iceGatheringState)
    }

    override fun onRenegotiationNeeded() {
        super.onRenegotiationNeeded()
    }

    override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
        super.onSignalingChange(signalingState)
    }

    /**
     * In each forwarding override, super runs first and the listener then receives the same
     * argument.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate) {
        super.onIceCandidate(iceCandidate)
        peerConnectionListener.onIceCandidate(iceCandidate)
    }

    override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
        super.onIceConnectionChange(iceConnectionState)
        peerConnectionListener.onIceConnectionChange(iceConnectionState)
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        super.onConnectionChange(newState)
        peerConnectionListener.onConnectionChange(newState)
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
        super.onIceCandidatesRemoved(iceCandidates)

        peerConnectionListener.onIceCandidatesRemoved(iceCandidates)
    }

    override fun onAddStream(mediaStream: MediaStream) {
        super.onAddStream(mediaStream)

        // A stream with two or more audio tracks, or two or more video tracks, is logged and
        // ignored, so no remote video is shown for it.
        if (mediaStream.audioTracks.size > 1 || mediaStream.videoTracks.size > 1) {
            Log.e(TAG, "Weird-looking stream: $mediaStream")
            return
        }
        // An audio-only stream, with zero video tracks, passes the check above but triggers no
        // callback; a single video track is handed over.
        if (mediaStream.videoTracks.size == 1) {
            remoteVideoListener.onAddRemoteVideoStream(
                mediaStream.videoTracks[0]
            )
        }
    }

    override fun onRemoveStream(mediaStream: MediaStream) {
        super.onRemoveStream(mediaStream)

        // The listener is told to remove video for any removed stream, including one that never
        // carried a video track.
        remoteVideoListener.removeVideoStream()
    }

    companion object {
        private val TAG = VideoPeerConnectionObserver::class.java.simpleName
    }
}
