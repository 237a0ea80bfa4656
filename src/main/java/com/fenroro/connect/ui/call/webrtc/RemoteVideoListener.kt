/*
 * Callbacks for a remote video track arriving and for its stream going away.
 */
package com.fenroro.connect.ui.call.webrtc

import org.webrtc.VideoTrack

interface RemoteVideoListener {

    fun onAddRemoteVideoStream(remoteVideoTrack: VideoTrack)

    fun removeVideoStream()
}
