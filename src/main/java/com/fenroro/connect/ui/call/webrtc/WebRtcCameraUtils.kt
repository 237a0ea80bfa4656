/*
 * Queries Camera2 support once and reuses the cached answer on every later call.
 */
package com.fenroro.connect.ui.call.webrtc

import android.content.Context
import org.webrtc.Camera2Enumerator

object WebRtcCameraUtils {
    /**
     * Null means support has not been queried yet.
     */
    private var cachedCamera2Supported:Boolean? = null

    internal fun isCamera2Supported(context: Context):Boolean {
        if (cachedCamera2Supported == null) {
            cachedCamera2Supported = Camera2Enumerator.isSupported(context)
        }
        return cachedCamera2Supported!!
    }
}
