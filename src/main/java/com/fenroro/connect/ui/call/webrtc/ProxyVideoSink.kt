package com.fenroro.connect.ui.call.webrtc

import android.util.Log
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Proxy renderer that renders with `target`. If target is null the frame is dropped.
 */
internal class ProxyVideoSink : VideoSink {
    /**
     * Guarded by this instance's lock, so a target swap never happens in the middle of delivering
     * a frame.
     */
    private var target: VideoSink? = null

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        // With no target the frame is dropped, so frames arriving before a renderer is attached
        // are lost rather than queued.
        if (target == null) {
            Log.d(TAG, "Dropping frame in proxy because target is null.")
            return
        }
        target?.onFrame(frame)
    }

    @Synchronized
    fun setTarget(target: VideoSink?) {
        this.target = target
    }

    companion object {
        const val TAG = "ProxyVideoSink"
    }
}
