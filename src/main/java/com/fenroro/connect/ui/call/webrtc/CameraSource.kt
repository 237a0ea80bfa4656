/*
 * Names the two cameras, front and back, that a call can use.
 */
package com.fenroro.connect.ui.call.webrtc

enum class CameraSource {
    FRONT_CAMERA, BACK_CAMERA
}
