/*
 * Stand-in for org.webrtc (Google WebRTC), whose renderer is Android native (EGL) code: a SurfaceView that,
 * between init and release, draws each frame it takes onto its surface when it has one and hands it as a
 * Bitmap to its frame listeners.
 */
package org.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArrayList

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    fun release() {}

    companion object {
        @JvmStatic
        fun create() = EglBase()
    }
}

class EglRenderer private constructor() {
    fun interface FrameListener {
        fun onFrame(frame: Bitmap)
    }
}

class RendererCommon private constructor() {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {
    private val listeners = CopyOnWriteArrayList<Pair<EglRenderer.FrameListener, Float>>()
    @Volatile
    private var events: RendererCommon.RendererEvents? = null
    @Volatile
    private var ready = false
    private var size = 0 to 0
    private var mirror = false
    private var scaler = false

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        events = rendererEvents
        size = 0 to 0
        ready = true
    }

    fun release() {
        ready = false
        events = null
        listeners.clear()
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    /** When on, the surface buffer takes the frame size instead of the view size. */
    fun setEnableHardwareScaler(enabled: Boolean) {
        scaler = enabled
    }

    /**
     * Listeners here stay registered and get a scaled copy of every frame, while the real renderer
     * calls each listener only once, with its next frame, and then drops it.
     */
    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float) {
        listeners += listener to scale
    }

    fun removeFrameListener(listener: EglRenderer.FrameListener) {
        listeners.removeAll { it.first === listener }
    }

    fun clearImage() = show(null)

    /**
     * Drawing and listener calls run on whichever thread delivers the frame, whereas the real
     * renderer does them on its own render thread.
     */
    override fun onFrame(frame: VideoFrame) {
        if (!ready) return
        if (size != frame.width to frame.height) {
            if (size.first == 0) events?.onFirstFrameRendered()
            size = frame.width to frame.height
            events?.onFrameResolutionChanged(frame.width, frame.height, 0)
            if (scaler) post { holder.setFixedSize(frame.width, frame.height) }
        }
        if (listeners.isEmpty() && holder.surface?.isValid != true) return
        val bitmap = Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888)
        listeners.forEach { (listener, scale) ->
            listener.onFrame(Bitmap.createScaledBitmap(bitmap, (frame.width * scale).toInt().coerceAtLeast(1),
                (frame.height * scale).toInt().coerceAtLeast(1), true))
        }
        show(bitmap)
    }

    private fun show(bitmap: Bitmap?) {
        if (holder.surface?.isValid != true) return
        val canvas = holder.lockCanvas() ?: return
        canvas.drawColor(Color.BLACK)
        if (bitmap != null) {
            if (mirror) canvas.scale(-1f, 1f, canvas.width / 2f, 0f)
            canvas.drawBitmap(bitmap, null, Rect(0, 0, canvas.width, canvas.height), null)
        }
        holder.unlockCanvasAndPost(canvas)
    }
}
