/*
 * Stand-in for org.webrtc (Google WebRTC), whose media engine is Android native code that can't load on
 * the JVM: camera enumeration lists the device's cameras (android.hardware.Camera or Camera2), and a
 * capturer delivers plain grey frames of the asked size and rate to its observer while capturing.
 */
package org.webrtc

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer
}

@Suppress("DEPRECATION")
class Camera1Enumerator : CameraEnumerator {
    override val deviceNames get() = Array(Camera.getNumberOfCameras()) { "Camera $it" }

    override fun isFrontFacing(deviceName: String) = Camera.CameraInfo()
        .also { Camera.getCameraInfo(deviceName.substringAfter(' ').toInt(), it) }.facing == Camera.CameraInfo.CAMERA_FACING_FRONT

    /**
     * The events handler is ignored here, while the real capturer reports camera opening, freezes,
     * errors and closing to it.
     */
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        CameraCapturer(deviceName, this)
}

class Camera2Enumerator(context: Context) : CameraEnumerator {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    override val deviceNames: Array<String> get() = manager.cameraIdList

    override fun isFrontFacing(deviceName: String) =
        manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT

    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        CameraCapturer(deviceName, this)

    companion object {
        @JvmStatic
        fun isSupported(context: Context) = runCatching { Camera2Enumerator(context).deviceNames.isNotEmpty() }.getOrDefault(false)
    }
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String)
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

private class CameraCapturer(private var name: String, private val enumerator: CameraEnumerator) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    private var timer: ScheduledExecutorService? = null
    private var format = Triple(0, 0, 0)

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        stopCapture()
        format = Triple(width, height, framerate)
        val pixels = IntArray(width * height) { 0xFF808080.toInt() }
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera $name").apply { isDaemon = true } }.apply {
            scheduleAtFixedRate({ observer?.onFrameCaptured(VideoFrame(width, height, pixels, System.nanoTime())) },
                0, 1000L / framerate.coerceAtLeast(1), TimeUnit.MILLISECONDS)
        }
        observer?.onCapturerStarted(true)
    }

    @Synchronized
    override fun stopCapture() {
        timer?.shutdownNow() ?: return
        timer = null
        observer?.onCapturerStopped()
    }

    @Synchronized
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        val names = enumerator.deviceNames
        if (names.size < 2) return switchEventsHandler?.onCameraSwitchError("No camera to switch to") ?: Unit
        name = names[(names.indexOf(name) + 1) % names.size]
        if (timer != null) format.let { (w, h, fps) -> startCapture(w, h, fps) }
        switchEventsHandler?.onCameraSwitchDone(enumerator.isFrontFacing(name))
    }

    override fun dispose() = stopCapture()
}
