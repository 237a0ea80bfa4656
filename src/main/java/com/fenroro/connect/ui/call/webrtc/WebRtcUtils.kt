/*
 * Builds a camera capturer, choosing Camera2 when it is supported and the first front-facing
 * camera over any other.
 */
package com.fenroro.connect.ui.call.webrtc

import android.content.Context
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer

object WebRtcUtils {
    internal fun createCameraCapturerWithFrontAsDefault(context: Context): CameraVideoCapturer? {
        return createCameraCapturerWithFrontAsDefault(
            if (WebRtcCameraUtils.isCamera2Supported(context)) {
                Camera2Enumerator(context)
            } else {
                Camera1Enumerator()
            }
        )
    }

    private fun createCameraCapturerWithFrontAsDefault(enumerator: CameraEnumerator): CameraVideoCapturer? {
        val availableNames: List<String> = listOf(*enumerator.deviceNames)
        // Partition keeps enumeration order, so with devices "0" back, "1" front and "2" front the
        // capturer opens "1"; with no devices the result is null.
        val (frontFacing, backFacing) = availableNames.partition(enumerator::isFrontFacing)
        return (frontFacing.firstOrNull() ?: backFacing.firstOrNull())?.let {
            // No camera events handler is passed.
            enumerator.createCapturer(
                it,
                null
            )
        }
    }

}
