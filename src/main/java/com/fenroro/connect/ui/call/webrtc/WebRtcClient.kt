/*
 * Runs one side of a WebRTC video call. initializePeerConnection builds the factory, the local
 * audio and camera tracks and the peer connection; then createOffer, or handleRemoteOffer and
 * handleRemoteAnswer, carry out the offer and answer exchange, handing each local description to
 * the offering or answering listener to send. Remote ICE candidates that come before a remote
 * description wait in pendingRemoteCandidates and are added once setRemoteDescription succeeds.
 * Methods that touch the connection post their work to the executor, so a call made after
 * initializePeerConnection finds the connection built. Frames reach the views through two proxy
 * sinks, so views can be attached and detached without touching the tracks.
 */
package com.fenroro.connect.ui.call.webrtc

import android.content.Context
import android.os.Handler
import android.util.Log
import com.fenroro.connect.ui.call.service.WebRtcAnsweringPartyListener
import com.fenroro.connect.ui.call.service.WebRtcOfferingActionListener
import com.fenroro.connect.ui.call.webrtc.constraints.OfferAnswerConstraints
import com.fenroro.connect.ui.call.webrtc.constraints.WebRtcConstraints
import java.util.concurrent.ExecutorService
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * This side of a video call: one peer connection with the front camera (or the first camera, or none)
 * and the microphone, and the renderers it shows the local and remote video in. Peer connection work
 * runs on [executor] in submission order.
 */
class WebRtcClient(
    private val context: Context,
    private val executor: ExecutorService,
    private val mainThreadHandler: Handler
) : RemoteVideoListener {

    /**
     * Only the audio settings are passed here. videoCallEnabled, the capture size and the frame
     * rate read below are not passed, so they take the parameters class's own values.
     */
    private val parameters = PeerConnectionParameters(
        audioCodec = "OPUS", noAudioProcessing = false, aecDump = false, saveInputAudioToFile = false,
        useOpenSLES = false, disableBuiltInAEC = false, disableBuiltInAGC = false, disableBuiltInNS = false,
        disableWebRtcAGCAndHPF = false, enableRtcEventLog = false
    )
    /**
     * Used for both createOffer and createAnswer: audio is always asked for, and video only when
     * parameters enables video calls.
     */
    private val offerAnswerConstraints = MediaConstraints().apply {
        addConstraints(WebRtcConstraints<OfferAnswerConstraints, Boolean>().apply {
            addMandatoryConstraint(OfferAnswerConstraints.OFFER_TO_RECEIVE_AUDIO, true)
            addMandatoryConstraint(OfferAnswerConstraints.OFFER_TO_RECEIVE_VIDEO, parameters.videoCallEnabled)
        })
    }
    /**
     * One EGL context is shared by the capture helper and both renderers; dispose releases it as
     * the very last step.
     */
    private val eglBase = EglBase.create()
    /**
     * The tracks feed these proxies, not the views, so pointing a proxy at another view or at null
     * never adds or removes a track sink.
     */
    private val localProxyVideoSink = ProxyVideoSink()
    private val remoteProxyVideoSink = ProxyVideoSink()

    /** Null when the device has no camera: the call then sends sound only. */
    private var videoCapturer: CameraVideoCapturer? =
        if (parameters.videoCallEnabled) WebRtcUtils.createCameraCapturerWithFrontAsDefault(context) else null
    /**
     * Assumed front at start. switchCamera updates it, and attachViews reads it to decide
     * mirroring.
     */
    private var cameraSource = CameraSource.FRONT_CAMERA
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    /** Remote candidates that came before the remote description; added once it is set. */
    private val pendingRemoteCandidates = mutableListOf<IceCandidate>()
    private var offeringListener: WebRtcOfferingActionListener? = null
    private var answeringListener: WebRtcAnsweringPartyListener? = null
    private var localVideoView: SurfaceViewRenderer? = null
    private var remoteVideoView: SurfaceViewRenderer? = null

    /** Null until the call first connects, true while connected, false once ended. */
    @Volatile
    var isConnected: Boolean? = null

    /**
     * True at start only when a capturer exists, so a device with no camera reports the camera off
     * from the beginning.
     */
    @Volatile
    private var cameraOn = videoCapturer != null

    /** Turning the camera off stops capturing; the other side then gets no video frames. */
    var cameraEnabled: Boolean
        get() = cameraOn
        set(value) {
            // The getter sees the new value at once. The track and the capturer change later, in
            // order with earlier queued work; initializePeerConnection's task also reads this
            // flag.
            cameraOn = value
            executor.execute {
                localVideoTrack?.setEnabled(value)
                // Turning the camera on restarts capture at the size and rate in parameters. With
                // no capturer, both branches do nothing.
                if (value) startCapture() else videoCapturer?.stopCapture()
            }
        }

    @Volatile
    private var microphoneOn = true

    var microphoneEnabled: Boolean
        get() = microphoneOn
        set(value) {
            microphoneOn = value
            // If initialization has not run yet, localAudioTrack is null and this does nothing;
            // the track made later starts from microphoneOn instead.
            executor.execute { localAudioTrack?.setEnabled(value) }
        }

    /**
     * Stores the listeners at once and builds everything else in one executor task. It must come
     * before the offer, answer and candidate methods, whose tasks return without effect while
     * peerConnection is null.
     */
    fun initializePeerConnection(
        iceServers: List<PeerConnection.IceServer>,
        peerConnectionListener: PeerConnectionListener,
        offeringListener: WebRtcOfferingActionListener,
        answeringListener: WebRtcAnsweringPartyListener
    ) {
        this.offeringListener = offeringListener
        this.answeringListener = answeringListener
        executor.execute {
            // The library must be initialized before the factory builder is used.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
            )
            val factory = PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
            val localStream = factory.createLocalMediaStream(LOCAL_STREAM_ID)
            // The track starts from the current microphoneOn, so a mute set before this task ran
            // is kept.
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource(MediaConstraints())).also {
                it.setEnabled(microphoneOn)
                localStream.addTrack(it)
            }
            videoCapturer?.let { capturer ->
                val source = factory.createVideoSource(false).also { videoSource = it }
                // Capture frames are produced on a helper thread that shares eglBase's context
                // with the renderers.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
                capturer.initialize(surfaceTextureHelper, context, source.capturerObserver)
                localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, source).also {
                    it.setEnabled(cameraOn)
                    it.addSink(localProxyVideoSink)
                    localStream.addTrack(it)
                }
                // With the camera flag off, the track exists but gets no frames until
                // cameraEnabled is set to true.
                if (cameraOn) startCapture()
            }
            // createPeerConnection can return null; peerConnection then stays null and every later
            // offer, answer and candidate task returns early. The observer is handed this client,
            // which implements RemoteVideoListener.
            peerConnection = factory.createPeerConnection(iceServers, VideoPeerConnectionObserver(peerConnectionListener, this))
                ?.also { it.addStream(localStream) }
        }
    }

    /**
     * Makes an offer and sets it as the local description; the offering listener gets it to send.
     */
    fun createOffer() = executor.execute {
        val pc = peerConnection ?: return@execute
        // The elvis turns a missing listener's null into Unit, matching SdpCallback's (String) ->
        // Unit.
        val onError = { error: String -> offeringListener?.onError(error) ?: Unit }
        // The offer goes to the listener only after setLocalDescription succeeds, so the
        // description sent is the one already in effect here.
        pc.createOffer(object : SdpCallback(onError) {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(object : SdpCallback(onError) {
                    override fun onSetSuccess() {
                        offeringListener?.onOfferRemoteDescription(sdp)
                    }
                }, sdp)
            }
        }, offerAnswerConstraints)
    }

    /**
     * Takes the other side's offer and answers it; the answering listener gets the answer to send.
     */
    fun handleRemoteOffer(offer: SessionDescription) = executor.execute {
        val pc = peerConnection ?: return@execute
        val onError = { error: String -> answeringListener?.onError(error) ?: Unit }
        pc.setRemoteDescription(object : SdpCallback(onError) {
            override fun onSetSuccess() {
                // Held candidates are added only now, because adding a candidate needs a remote
                // description. addPendingRemoteCandidates queues its own task, which runs after
                // this callback.
                addPendingRemoteCandidates()
                pc.createAnswer(object : SdpCallback(onError) {
                    override fun onCreateSuccess(sdp: SessionDescription) {
                        pc.setLocalDescription(object : SdpCallback(onError) {
                            override fun onSetSuccess() {
                                answeringListener?.onSuccess(sdp)
                            }
                        }, sdp)
                    }
                }, offerAnswerConstraints)
            }
        }, offer)
    }

    fun handleRemoteAnswer(answer: SessionDescription) = executor.execute {
        val pc = peerConnection ?: return@execute
        // Errors in setting the answer go to the offering listener, because only the side that
        // made the offer receives an answer.
        pc.setRemoteDescription(object : SdpCallback({ error -> offeringListener?.onError(error) ?: Unit }) {
            override fun onSetSuccess() {
                addPendingRemoteCandidates()
            }
        }, answer)
    }

    fun addRemoteIceCandidate(iceCandidate: IceCandidate) = executor.execute {
        val pc = peerConnection ?: return@execute
        // A candidate can arrive through signalling before the description it belongs to; it is
        // kept until a remote description exists.
        if (pc.remoteDescription == null) {
            pendingRemoteCandidates += iceCandidate
        } else if (!pc.addIceCandidate(iceCandidate)) {
            // A rejected candidate is only logged and is never retried.
            Log.e(TAG, "Remote candidate not added: $iceCandidate")
        }
    }

    /**
     * Shows the local and remote video in the given views, initialising them; views shown before are
     * released first.
     */
    fun attachViews(localVideoView: SurfaceViewRenderer, remoteVideoView: SurfaceViewRenderer) {
        // Releasing first lets attachViews be called again with the same views or new ones.
        detachViews()
        // Each view is initialized before its proxy points at it, so no frame reaches an
        // uninitialized view.
        localVideoView.init(eglBase.eglBaseContext, null)
        // Only the front camera preview is mirrored; the remote view is never mirrored here.
        localVideoView.setMirror(cameraSource == CameraSource.FRONT_CAMERA)
        remoteVideoView.init(eglBase.eglBaseContext, null)
        this.localVideoView = localVideoView
        this.remoteVideoView = remoteVideoView
        localProxyVideoSink.setTarget(localVideoView)
        remoteProxyVideoSink.setTarget(remoteVideoView)
    }

    fun detachViews() {
        // Targets are cleared before the views are released, so no frame is handed to a released
        // view.
        localProxyVideoSink.setTarget(null)
        remoteProxyVideoSink.setTarget(null)
        localVideoView?.release()
        remoteVideoView?.release()
        localVideoView = null
        remoteVideoView = null
    }

    fun switchCamera() = executor.execute {
        videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // This runs on the capturer's callback thread. The mirror change is posted to the
                // main thread because views must be changed there.
                cameraSource = if (isFrontCamera) CameraSource.FRONT_CAMERA else CameraSource.BACK_CAMERA
                mainThreadHandler.post { localVideoView?.setMirror(isFrontCamera) }
            }

            override fun onCameraSwitchError(errorDescription: String) {
                // After a failed switch, cameraSource and the mirroring stay as they were.
                Log.e(TAG, "switchCamera: $errorDescription")
            }
        })
    }

    /**
     * The RemoteVideoListener callback for a new remote track. Frames show in whichever remote
     * view is attached, and are dropped when none is.
     */
    override fun onAddRemoteVideoStream(remoteVideoTrack: VideoTrack) {
        this.remoteVideoTrack = remoteVideoTrack
        remoteVideoTrack.addSink(remoteProxyVideoSink)
    }

    /**
     * dispose's task also calls this to drop the remote track.
     */
    override fun removeVideoStream() {
        remoteVideoTrack?.removeSink(remoteProxyVideoSink)
        remoteVideoTrack = null
    }

    /**
     * Ends the call and frees the camera, the tracks and the connection. The client can't be used
     * again.
     */
    fun dispose() {
        // The proxies are cleared at once, on the caller's thread, so the views stop getting
        // frames before the queued teardown runs.
        localProxyVideoSink.setTarget(null)
        remoteProxyVideoSink.setTarget(null)
        executor.execute {
            // The connection is disposed first, before the capturer, source and helper, and the
            // factory is disposed after all of them because they came from it.
            peerConnection?.dispose()
            peerConnection = null
            videoCapturer?.run {
                stopCapture()
                dispose()
            }
            videoCapturer = null
            removeVideoStream()
            localVideoTrack = null
            localAudioTrack = null
            videoSource?.dispose()
            videoSource = null
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null
            factory?.dispose()
            factory = null
            pendingRemoteCandidates.clear()
            // eglBase is released after the surface texture helper that used its context.
            eglBase.release()
        }
    }

    private fun startCapture() {
        videoCapturer?.startCapture(parameters.videoWidth, parameters.videoHeight, parameters.videoFps)
    }

    /**
     * Adds the held candidates in arrival order as a new executor task; unlike
     * addRemoteIceCandidate, it does not check or log each result.
     */
    private fun addPendingRemoteCandidates() = executor.execute {
        val pc = peerConnection ?: return@execute
        pendingRemoteCandidates.forEach { pc.addIceCandidate(it) }
        pendingRemoteCandidates.clear()
    }

    /** Reports a failed create or set to [onError]; the successes do nothing unless overridden. */
    private open class SdpCallback(private val onError: (String) -> Unit) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        /**
         * A failure in creating and a failure in setting both go to the same onError.
         */
        override fun onCreateFailure(error: String) = onError(error)
        override fun onSetFailure(error: String) = onError(error)
    }

    companion object {
        private const val TAG = "WebRtcClient"
        /**
         * Ids given to the factory: the local stream holds the audio track and, when there is a
         * camera, the video track.
         */
        private const val LOCAL_STREAM_ID = "ARDAMS"
        private const val AUDIO_TRACK_ID = "ARDAMSa0"
        private const val VIDEO_TRACK_ID = "ARDAMSv0"
    }
}
