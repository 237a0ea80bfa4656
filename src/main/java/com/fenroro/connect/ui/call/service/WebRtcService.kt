/*
 * Keeps a call's WebRTC session alive while the video activity is in the background. onCreate
 * builds a WebRtcClient and a WebRtcServiceController that share one single-thread executor and a
 * main-thread handler, then starts audio routing. A start intent carries the call response in a
 * bundle: its two user names choose the channel to subscribe to and the peer to connect to, and
 * the service then runs in the foreground with an ongoing notification. The change and hang-up
 * intents go through the controller's hangUp, rebroadcast their action and call stop. Bound
 * clients get the instance through LocalBinder, and its camera, microphone, view and listener
 * calls pass straight to the controller.
 */
package com.fenroro.connect.ui.call.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fenroro.connect.R
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.extension.getColorCompat
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.ui.call.VideoChatActivity
import com.fenroro.connect.ui.call.webrtc.WebRtcClient
import com.fenroro.connect.ui.call.webrtc.audio.AppRTCAudioManager
import java.util.concurrent.Executors
import org.webrtc.SurfaceViewRenderer

/**
 * Android service class, which gives us an ability to manage peer connection
 * with opponents when [VideoChatActivity] is in background.
 */
class WebRtcService : BaseServiceWithFacade<WebRtcServiceFacade, WebRtcServiceController>(), WebRtcServiceFacade {

    private lateinit var dataManager: DataManager
    private lateinit var webRtcServiceController: WebRtcServiceController

    private lateinit var audioManager: AppRTCAudioManager
    /**
     * The one worker thread shared by the client and the controller, so work they queue runs in
     * submission order; onDestroy shuts it down.
     */
    private val singleThreadExecutor = Executors.newSingleThreadExecutor()
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    private val binder = LocalBinder()
    private var bundle: Bundle? = null
    /**
     * Set only when a start intent carried extras, and reused as the extra in message
     * notifications so tapping one reopens the same call.
     */
    private var callResponse: IncomingCallResponse? = null

    private val notificationManager: NotificationManagerCompat by lazy {
        NotificationManagerCompat.from(this)
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun unbindService(conn: ServiceConnection) {
        super.unbindService(conn)
        Log.d(TAG, "unbindService")
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        Log.d(TAG, "onRebind")
    }

    override fun onCreate() {
        dataManager = DataManager.getInstance(this)
        val webRtcClient = WebRtcClient(this, singleThreadExecutor, mainThreadHandler)
        // retrieveController reads this lateinit field, so it must be assigned before anything
        // calls that method; reading it earlier throws.
        webRtcServiceController = WebRtcServiceController(webRtcClient, dataManager.pubNubManager, singleThreadExecutor, mainThreadHandler)
        super.onCreate()
        Log.d(TAG, "onCreate")

        // Create and start an audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        audioManager = AppRTCAudioManager.create(applicationContext)
        // Device changes are only logged; the routing itself stays inside the audio manager.
        audioManager.start { selectedAudioDevice, availableAudioDevices ->
            onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices)
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Overwritten on every command, including hang-up intents that carry no extras.
        bundle = intent.extras
        Log.d(TAG, "onStartCommand $bundle - Action = ${intent.action}")
        when (intent.action) {
            ACTION_START_FOREGROUND_SERVICE -> {
                // With no extras, showForeground below still runs, so the service enters the
                // foreground as startForegroundService requires, and the delayed stop ends it a
                // second later.
                if (bundle == null) {
                    // No call data to connect with, stop after a second
                    Handler().postDelayed({
                        Log.d(TAG, "Call Response not found")
                        stop()
                    }, 1000L)
                } else {
                    // Both names must be present: a missing parcelable or a null userName or
                    // callUser throws here.
                    callResponse = bundle!!.getParcelable("com.fenroro.connect.CALL_RESPONSE")
                    val localChannel = callResponse?.userName!!
                    val remoteChannel = callResponse?.callUser!!
                    Log.d(TAG, "localChannel = $localChannel - remoteChannel = $remoteChannel")
                    // The service subscribes to its own channel before it connects to the remote
                    // user's channel.
                    webRtcServiceController.subscribeTo(localChannel)
                    webRtcServiceController.connectTo(remoteChannel)
                }
                showForeground(callResponse)
            }

            ACTION_CHANGE_FOREGROUND_SERVICE -> {
                // The change action does the same as hang-up; the callback rebroadcasts the
                // received action string and only then stops the service.
                webRtcServiceController.hangUp {
                    sendBroadcast(Intent(intent.action))
                    stop()
                }
            }

            ACTION_HANGUP_FOREGROUND_SERVICE -> {
                webRtcServiceController.hangUp {
                    sendBroadcast(Intent(intent.action))
                    stop()
                }
            }
        }
        // The service is not restarted with a null intent after the system kills it.
        return START_NOT_STICKY
    }

    override fun retrieveController(): WebRtcServiceController {
        return webRtcServiceController
    }

    fun attachViews(localVideoView: SurfaceViewRenderer, remoteVideoView: SurfaceViewRenderer) {
        webRtcServiceController.attachViews(localVideoView, remoteVideoView)
    }

    fun detachViews() {
        webRtcServiceController.detachViews()
    }

    fun switchCamera() {
        webRtcServiceController.switchCamera()
    }

    fun enableCamera(isEnabled: Boolean) {
        webRtcServiceController.enableCamera(isEnabled)
    }

    fun isCameraEnabled() = webRtcServiceController.isCameraEnabled()

    fun enableMicrophone(isEnabled: Boolean) {
        webRtcServiceController.enableMicrophone(isEnabled)
    }

    fun isMicrophoneEnabled() = webRtcServiceController.isMicrophoneEnabled()

    fun attachServiceActionsListener(webRtcServiceListener: WebRtcServiceListener) {
        // Only one listener is held, so attaching a new one replaces the previous one.
        this.webRtcServiceController.serviceListener = webRtcServiceListener
    }

    fun detachServiceActionsListener() {
        this.webRtcServiceController.serviceListener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work already queued still runs; the worker thread ends after it.
        singleThreadExecutor.shutdown()

        Log.d(TAG, "onDestroy")
    }

    override fun stop() {
        Log.d(TAG, "stop")

        // Teardown order: close the peer connection, release audio routing, remove the ongoing
        // notification, then end the service.
        webRtcServiceController.closeConnection()
        audioManager.stop()

        stopForeground(true)
        stopSelf()
    }

    override fun showMsgNotification(apptMessage: ApptMessage) {
        val intent = Intent(this, VideoChatActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            putExtra("com.fenroro.connect.CALL_RESPONSE", callResponse)
        }
        // This uses the same request code and FLAG_UPDATE_CURRENT as the foreground notification,
        // so both notifications share one PendingIntent and the latest extras replace the earlier
        // ones.
        val pendingIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        val channel = "meeting_channel"

        val notification = NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(apptMessage.from ?: getString(R.string.app_name))
                .setContentText(apptMessage.message)
                .setColor(getColorCompat(R.color.colorAccent))
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .build()
        // A fixed ID, so each new message replaces the previous message notification without
        // touching the call notification (ID 1).
        notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "onTaskRemoved")
        // Swiping the app's task away ends the call.
        stop()
    }

    /**
     * Shows a notification while this service is running.
     */
    private fun showForeground(callResponse: IncomingCallResponse?) {
        val intent = Intent(this, VideoChatActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            putExtra("com.fenroro.connect.CALL_RESPONSE", callResponse)
        }
        val pendingIntent = PendingIntent.getActivity(this, PENDING_INTENT_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        val channel = "meeting_channel"

        // The title set here is replaced just below by the doctor's name, or "Unknown" when that
        // name is null or empty.
        val notify = NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.ongoing_call_notification_title))
        val doctorFullName = callResponse?.doctorFullName
        // A null callResponse (a start intent without extras) gives the "Unknown" title and an
        // intent with a null extra.
        startForeground(BACKGROUND_WORK_NOTIFICATION_ID, notify.setContentTitle(if (doctorFullName.isNullOrEmpty()) "Unknown" else doctorFullName)
                .setContentText("Live")
                .setColor(getColorCompat(R.color.colorAccent))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build())
    }

    /**
     * Hides notification about running service
     */
    fun hideBackgroundWorkWarning() {
        // Cancels by the same ID that startForeground used.
        notificationManager.cancel(BACKGROUND_WORK_NOTIFICATION_ID)
    }

    fun isUserConnected(remoteUuid: String): Boolean {
        return webRtcServiceController.isUserConnected(remoteUuid)
    }

    /**
     * Fetch connection state.
     */
    fun connectionState(): PeerConnectionState {
        return webRtcServiceController.connectionState
    }

    /**
     * Handle audio routing change on communication devices.
     */
    private fun onAudioManagerDevicesChanged(
        device: AppRTCAudioManager.AudioDevice,
        availableDevices: Set<AppRTCAudioManager.AudioDevice>
    ) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", " + "selected: " + device)
    }

    inner class LocalBinder : Binder() {
        /**
         * Bound clients call the service object directly, which works only within the same
         * process.
         */
        val service = this@WebRtcService
    }

    companion object {
        const val ACTION_START_FOREGROUND_SERVICE = "com.fenroro.connect.START_CALL_SERVICE"
        const val ACTION_CHANGE_FOREGROUND_SERVICE = "com.fenroro.connect.CHANGE_CALL_SERVICE"
        const val ACTION_HANGUP_FOREGROUND_SERVICE = "com.fenroro.connect.HANGUP_CALL_SERVICE"

        private const val PENDING_INTENT_REQUEST_CODE = 1
        /**
         * Shared by startForeground and hideBackgroundWorkWarning; it must differ from
         * MESSAGE_NOTIFICATION_ID or messages would overwrite the call notification.
         */
        private const val BACKGROUND_WORK_NOTIFICATION_ID = 1
        private const val MESSAGE_NOTIFICATION_ID = 2

        const val TAG = "WebRtcService"

        /**
         * Start the service as a foreground service.
         */
        fun startService(packageContext: Context, bundle: Bundle) {
            val intent = Intent(packageContext, WebRtcService::class.java).apply {
                action = ACTION_START_FOREGROUND_SERVICE
                putExtras(bundle)
            }
            // Once started this way, the service must call startForeground soon; the start action
            // does that through showForeground.
            ContextCompat.startForegroundService(packageContext, intent)
        }

        fun bindService(context: Context, connection: ServiceConnection) {
            // Flags of 0 leave out BIND_AUTO_CREATE, so binding does not create the service; the
            // connection comes up only while it already exists.
            context.bindService(Intent(context, WebRtcService::class.java), connection, 0)
        }
    }
}
