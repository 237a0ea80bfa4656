/*
 * Runs a video appointment screen that pairs a WebRTC call with an appointment chat. The launching
 * intent must carry an IncomingCallResponse under the CALL_RESPONSE key. Its fields set callUser,
 * deviceId and appointmentId, and the whole extras bundle is later handed to WebRtcService. Once
 * validatePermission finds camera and microphone granted, initializeConnect checks PubNub presence
 * for callUser and only then starts and binds the service, which drives the views through the
 * WebRtcServiceListener callbacks. Chat text and a single attachment of at most 5 MB go out as one
 * multipart request through VideoChatVM.
 */
package com.fenroro.connect.ui.call

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.R
import com.fenroro.connect.extension.areAllPermissionsGranted
import com.fenroro.connect.extension.hideSoftInput
import com.fenroro.connect.extension.isMyServiceRunning
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.toast
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.pubnub.PubNubManager
import com.fenroro.connect.service.IncomingCallService
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.call.dialog.AppointmentInfoDialog
import com.fenroro.connect.ui.call.dialog.ItemInfo
import com.fenroro.connect.ui.call.feedback.CallFeedbackDialog
import com.fenroro.connect.ui.call.service.PeerConnectionState
import com.fenroro.connect.ui.call.service.WebRtcService
import com.fenroro.connect.ui.call.service.WebRtcServiceListener
import com.fenroro.connect.ui.main.appointment.chat.ChatAdapter
import com.fenroro.connect.utils.Constants
import com.fenroro.connect.utils.FileUtils
import com.fenroro.connect.utils.NetworkUtil
import com.fenroro.connect.utils.StyleUtil

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONException
import org.webrtc.SurfaceViewRenderer

class VideoChatActivity : BaseActivity(), WebRtcServiceListener {

    lateinit var rvChat: RecyclerView
    lateinit var mChatAdapter: ChatAdapter
    lateinit var fabSend: FloatingActionButton
    private lateinit var mChatEditText: EditText
    lateinit var callUser: String
    lateinit var deviceId: String
    private lateinit var pubNubManager: PubNubManager
    /**
     * Stays 0 until handleIntent reads the call response, and it is also 0 when the response
     * carries no id; onResume builds the chat broadcast action names from it.
     */
    var appointmentId: Int = 0
    /**
     * Set together with selectedFile in sendAttachment and cleared together with it, so it is
     * non-null whenever selectedFile is.
     */
    var attachmentUri: Uri? = null
    var selectedFile: File? = null
    lateinit var attachmentContainer: FrameLayout
    lateinit var textCallUserStatus: TextView
    private lateinit var textSubTitle: TextView
    lateinit var localVideoView: SurfaceViewRenderer
    private lateinit var remoteVideoView: SurfaceViewRenderer
    private lateinit var toggleCam: ToggleButton
    private lateinit var toggleMic: ToggleButton
    private lateinit var btnFullScreen: AppCompatImageButton
    private lateinit var btnSwitchCamera: ImageButton
    private lateinit var btnHangup: ImageButton
    private lateinit var imgCamOffPlaceHolder: View
    private lateinit var overlayView: View
    private lateinit var videoChatRoot: ConstraintLayout
    private lateinit var controlContainer: ConstraintLayout
    /**
     * Replaced by each initializeConnect or initAlreadyRunningConnection call, so unbindService
     * always unbinds the connection that was last bound.
     */
    lateinit var serviceConnection: ServiceConnection
    /**
     * Non-null only between onServiceConnected and unbindService; every control handler goes
     * through it with ?. and does nothing while it is null.
     */
    var service: WebRtcService? = null
    lateinit var viewModel: VideoChatVM
    private lateinit var localBroadcastManager: LocalBroadcastManager
    /**
     * The full extras of the launching intent, passed unchanged to WebRtcService.startService.
     */
    lateinit var bundle: Bundle
    /**
     * A restored saved state takes precedence over the intent extra; when true, the incoming-call
     * foreground service is told to stop.
     */
    var isAnswered = false
    private lateinit var orientationEventListener: OrientationEventListener
    lateinit var chatProgressBar: ProgressBar
    var appointmentDetail: AppointmentDetail? = null
    var dialog: AppointmentInfoDialog? = null
    /**
     * Restored from KEY_IN_CHAT, which onSaveInstanceState sets only while the remote video is
     * visible.
     */
    var keyInChat: Boolean = false
    /**
     * When non-null, shown in place of the offline label whenever the call is not live.
     */
    var lastApptStatus: String? = null

    private val serviceBroadcast: ServiceBroadcastReceiver = ServiceBroadcastReceiver(this)
    private val chatServiceBroadcast: ChatServiceBroadcastReceiver =
        ChatServiceBroadcastReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_video_chat_2)
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        StyleUtil.statusBarLightMode(this, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.BLACK
        }

        // Keeps the display awake for as long as this window is showing, even if no touch input
        // arrives during the call.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        chatProgressBar = findViewById(R.id.chat_progress_bar)
        orientationEventListener = object : OrientationEventListener(this@VideoChatActivity) {
            override fun onOrientationChanged(angle: Int) {
                // Landscape means an angle from 60 to 119 or from 241 to 300, and every other
                // value counts as portrait. For example, 90 is landscape, 180 is portrait, and
                // ORIENTATION_UNKNOWN (-1) falls outside 60..300, so it is treated as portrait.
                val isPortrait = !(angle in 60..300 && (angle < 120 || angle > 240))
                // A forced orientation is held until the device is physically turned to match it,
                // and then rotation is handed back to the sensor.
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && isPortrait
                    || (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !isPortrait)
                ) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }
        }

        // Views must be bound first, because handleIntent writes the caller name and
        // initAppConfiguration posts work to videoChatRoot.
        initViews()

        viewModel = ViewModelProvider(this, VMFactory.create {
            VideoChatVM(dataManager, this@VideoChatActivity)
        }).get(VideoChatVM::class.java).also { it.baseView = this }
        // Read before handleIntent so that a recreated activity knows it was already showing the
        // call.
        keyInChat = savedInstanceState?.getBoolean(KEY_IN_CHAT) ?: false
        handleIntent(intent, savedInstanceState)
    }

    private fun initViews() {
        videoChatRoot = findViewById(R.id.video_chat_root)

        localVideoView = findViewById(R.id.local_video_view)
        // setZOrderMediaOverlay puts the local preview surface above the remote SurfaceView that
        // shares the window.
        localVideoView.setMirror(true)
        localVideoView.setZOrderMediaOverlay(true)
        localVideoView.setEnableHardwareScaler(true)

        imgCamOffPlaceHolder = findViewById(R.id.img_video_off_placeholder)

        btnFullScreen = findViewById(R.id.toggle_full_screen)
        btnFullScreen.visibility = View.GONE
        btnFullScreen.setOnClickListener(OrientationToggleListener(btnFullScreen, this))

        overlayView = findViewById(R.id.overlay_view)

        remoteVideoView = findViewById(R.id.remote_video_view)
        remoteVideoView.setMirror(true)
        // Unlike the local preview, the remote view has no hardware scaler and is not placed in
        // the media overlay layer.
        remoteVideoView.setEnableHardwareScaler(false)

        mChatAdapter = ChatAdapter(this, object : OnRecyclerViewClickListener<ApptMessage> {
            override fun onItemViewClick(
                obj: ApptMessage,
                holder: RecyclerView.ViewHolder,
                view: View,
                position: Int
            ) {
                val attachment = obj.attachment
                // Only attachments given as http or https URLs are opened, and any other value is
                // ignored on tap.
                if (!attachment.isNullOrEmpty() && attachment.startsWith("http")) {
                    NetworkUtil.openChromeBrowser(this@VideoChatActivity, attachment)
                }
            }
        })

        rvChat = findViewById<RecyclerView>(R.id.rv_chat).apply {
            // With reverseLayout set to true, adapter position 0 sits at the bottom, so the newest
            // message can stay in view.
            layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, true)
            adapter = mChatAdapter
        }

        attachmentContainer = findViewById(R.id.attachment_container)

        mChatEditText = findViewById<EditText>(R.id.chat_input).apply {
            setOnEditorActionListener { textView, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onClickSendMessage(textView)
                }
                // Returning false lets the IME go on with its default handling after the send.
                return@setOnEditorActionListener false
            }
        }
        fabSend = findViewById<FloatingActionButton>(R.id.fab_send)

        textCallUserStatus = findViewById<TextView>(R.id.text_call_user_status).apply {
            // Remains the initial status text until a bound service reports that the peer is
            // connected.
            text = getString(R.string.label_offline)
        }

        textSubTitle = findViewById(R.id.text_call_status)

        toggleCam = findViewById<ToggleButton>(R.id.toggle_camera).apply {
            // Stays disabled until handleCamControls(true) runs when a connected peer is found.
            isEnabled = false
            setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    service?.enableCamera(isChecked)
                    imgCamOffPlaceHolder.visibility = if (isChecked) View.GONE else View.VISIBLE
                }
            }
        }


        toggleMic = findViewById<ToggleButton>(R.id.toggle_mic).apply {
            isEnabled = false
            setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    // Muting goes only to the service, and unlike the camera toggle no view is
                    // changed here.
                    service?.enableMicrophone(isChecked)
                }
            }
        }



        btnSwitchCamera = findViewById<AppCompatImageButton>(R.id.btn_switch_camera).apply {
            isEnabled = false
        }

        btnHangup = findViewById<AppCompatImageButton>(R.id.btn_hangup).apply {
            isEnabled = false
        }

        controlContainer = findViewById(R.id.control_container)


    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
        // Replaces the stored intent so that later getIntent calls see the new call and not the
        // first one.
        setIntent(intent)
        handleIntent(intent, null)
    }

    private fun handleIntent(intent: Intent?, savedInstanceState: Bundle?) {
        pubNubManager = dataManager.pubNubManager

        intent?.extras?.let {
            if (it.containsKey("com.fenroro.connect.CALL_RESPONSE")) {
                // Saved so that startAndBindWebRTCService can hand the same extras to
                // WebRtcService.
                bundle = it
                isAnswered = savedInstanceState?.getBoolean(IS_ANSWERED, false)
                    ?: it.getBoolean(IS_ANSWERED, false)

                if (isAnswered) {
                    // Stop the foregrounding service
                    if (isMyServiceRunning(IncomingCallService::class.java)) {
                        // This sends a stop action to the running service rather than launching a
                        // new one; startForegroundService is used for the delivery.
                        Intent(this, IncomingCallService::class.java).apply {
                            action = "com.fenroro.connect.STOP_SERVICE"
                            ContextCompat.startForegroundService(this@VideoChatActivity, this)
                        }
                    }
                }
            } else {
                // A missing CALL_RESPONSE key ends the activity, and the return leaves
                // handleIntent entirely, not just this lambda.
                toast("Call Response Error")
                finish()
                return
            }

            val callResponse =
                it.getParcelable<IncomingCallResponse>("com.fenroro.connect.CALL_RESPONSE")

            // A response without fields still proceeds, with an empty deviceId, appointmentId 0
            // and "Unknown" as callUser.
            deviceId = callResponse?.userName ?: ""
            appointmentId = callResponse?.appointmentId ?: 0
            callUser = callResponse?.callUser ?: "Unknown"
            val doctorName = callResponse?.doctorFullName

            findViewById<TextView>(R.id.text_caller_name).apply {
                // A doctor name that is null or empty shows "Unknown" instead of the formatted
                // appointment title.
                text = if (!doctorName.isNullOrEmpty())
                    String.format("Appointment with %s", doctorName)
                else "Unknown"
            }

            fetchAppConfiguration()
        } ?: run {
            toast("Call Response Error")
            finish()
            return
        }
    }

    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        // Deferred with post so the runnable runs after the root view's current layout pass.
        videoChatRoot.post(AppConfigurationRunnable(this, configDetail.primaryColorInt))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Always stored as false, so a recreated activity does not send the stop action to
        // IncomingCallService a second time.
        outState.putBoolean(IS_ANSWERED, false)
        if (remoteVideoView.visibility == View.VISIBLE) {
            outState.putBoolean(KEY_IN_CHAT, true)
        }
    }

    internal fun validatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both CAMERA and RECORD_AUDIO must be granted. If either is missing, both are
            // requested, and onRequestPermissionsResult calls back into this method.
            if (areAllPermissionsGranted(*NECESSARY_PERMISSIONS)) {
                initializeConnect()
            } else {
                requestPermissions(NECESSARY_PERMISSIONS, REQUEST_VIDEO_CALL_CODE)
            }
        } else {
            // Before API 23, permissions are granted at install time, so the connection starts
            // right away.
            initializeConnect()
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-attaches the renderers that onPause detached; nothing happens when no service is
        // bound yet.
        service?.attachViews(localVideoView, remoteVideoView)

        val callServiceFilter = IntentFilter("com.fenroro.connect.CHANGE_CALL_SERVICE")
        // This goes through the context-wide registerReceiver, whereas chat events come in through
        // the local broadcast manager below.
        registerReceiver(serviceBroadcast, callServiceFilter)

        val chatServiceFilter = IntentFilter()
        // Actions are scoped to one appointment, so appointmentId 42 listens for
        // "com.fenroro.connect.CHAT_SERVICE.42" and "com.fenroro.connect.DELETE_CHAT.42". Because
        // an activity is paused before onNewIntent, a changed id takes effect at the next
        // onResume.
        chatServiceFilter.addAction("com.fenroro.connect.CHAT_SERVICE." + appointmentId)
        chatServiceFilter.addAction("com.fenroro.connect.DELETE_CHAT." + appointmentId)
        localBroadcastManager.registerReceiver(chatServiceBroadcast, chatServiceFilter)
    }

    override fun onPause() {
        super.onPause()
        service?.detachViews()
        // Must stay paired with the registrations in onResume, because unregistering a receiver
        // that was never registered throws.
        unregisterReceiver(serviceBroadcast)
        localBroadcastManager.unregisterReceiver(chatServiceBroadcast)
    }

    private fun startAndBindWebRTCService(serviceConnection: ServiceConnection) {
        // The service is started only after a presence lookup on the callUser channel. This lookup
        // is asynchronous, so binding happens later, inside the callback.
        pubNubManager.getPresenceState(callUser,
            object :
                PresenceStateCallback("VideoChatActivity", true) {
                override fun onPresenceRetrieved(statusList: List<PubNubUserStatus>) {
                    Log.d(TAG, "onPresenceRetrieved $statusList")
                    // The call goes ahead only when some presence entry has a uuid equal to
                    // callUser. Otherwise the screen shows the offline state and nothing is bound.
                    if (statusList.any { it.uuid == callUser })
                        Intent(this@VideoChatActivity, WebRtcService::class.java).apply {
                            WebRtcService.startService(this@VideoChatActivity, bundle)
                            // The Intent built by apply is this receiver, and BIND_AUTO_CREATE
                            // binds to the service that startService has just started.
                            bindService(
                                this,
                                serviceConnection,
                                Context.BIND_AUTO_CREATE
                            )
                        }
                    else {
                        onWebRtcServiceDisconnected()
                    }
                }
            })
    }

    private fun onWebRtcServiceConnected(service: WebRtcService) {
        this.service = service
        // The binding alone does not enable the call UI; only a service that reports callUser as
        // connected gets the views, the button states and the listener.
        if (service.isUserConnected(callUser)) {
            showCamViews()
            service.attachViews(localVideoView, remoteVideoView)
            syncButtonsState(service)
            service.attachServiceActionsListener(this)

            textCallUserStatus.text = getString(R.string.label_live)
            // Shows the current peer connection state right away, until the next
            // peerConnectionStateChange or callDuration callback replaces it.
            textSubTitle.text = service.connectionState().value
        } else {
            textSubTitle.text = null
            textCallUserStatus.text = lastApptStatus ?: getString(R.string.label_offline)
            // Leaves the controls disabled and the overlay showing; no listener is attached in
            // this branch.
            handleCamControls(false)
        }
    }

    private fun handleCamControls(isEnabled: Boolean) {
        toggleCam.isEnabled = isEnabled
        toggleMic.isEnabled = isEnabled
        btnSwitchCamera.isEnabled = isEnabled
        btnHangup.isEnabled = isEnabled
        btnFullScreen.visibility = if (isEnabled) View.VISIBLE else View.GONE
        // The overlay covers the video area whenever the controls are disabled.
        overlayView.visibility = if (isEnabled) View.GONE else View.VISIBLE
        if (isEnabled)
            // Orientation tracking runs only during a live call, so forced orientations are
            // released by the sensor only while the controls are enabled.
            orientationEventListener.enable()
        else {
            orientationEventListener.disable()
        }

    }

    private fun onWebRtcServiceDisconnected() {
        Log.d(TAG, "onWebRtcServiceDisconnected")
        textCallUserStatus.text =
            lastApptStatus ?: getString(R.string.label_offline)
    }

    internal fun unbindService() {
        Log.d(TAG, "unbindService")
        // Does nothing when no service is bound, so it is safe to call from both disconnect and
        // onDestroy.
        service?.let {
            try {
                // The listener is removed before unbinding so that no further callbacks reach this
                // activity. If anything throws, the exception is recorded and service keeps its
                // old value.
                it.detachServiceActionsListener()
                unbindService(serviceConnection)
                service = null
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    private fun showCamViews() {
        handleCamControls(true)
        remoteVideoView.visibility = View.VISIBLE
        localVideoView.visibility = View.VISIBLE
    }

    private fun syncButtonsState(service: WebRtcService) {
        // Both the placeholder and the toggles follow the service's current state, because a
        // service that is already running may have its camera or microphone off.
        imgCamOffPlaceHolder.visibility = if (service.isCameraEnabled()) View.GONE else View.VISIBLE

        toggleCam.isChecked = service.isCameraEnabled()
        toggleMic.isChecked = service.isMicrophoneEnabled()
    }

    override fun criticalWebRTCServiceException(throwable: Throwable) {
        // Posted to the main thread because the toast and finish touch the UI.
        runOnUiThread {
            Log.e(TAG, "WebRTCServiceException" + throwable.message)
            toast("Something went wrong. Try again")
            finish()
        }
    }

    override fun peerConnectionStateChange(connectionState: PeerConnectionState) {
        // The state label is written straight into the subtitle and is later overwritten by
        // callDuration updates.
        Log.d("WebRtcService", "PeerConnectionStateChange - ${connectionState.value}")
        //show state
        textSubTitle.text = connectionState.value
    }

    override fun callDuration(duration: String) {
        textSubTitle.text = duration
    }

    private fun initializeConnect() {
        // Any binder delivered here is cast to WebRtcService.LocalBinder, so this connection must
        // only be used to bind that service.
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                onWebRtcServiceConnected((iBinder as WebRtcService.LocalBinder).service)
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                onWebRtcServiceDisconnected()
            }
        }
        startAndBindWebRTCService(serviceConnection)
    }

    internal fun initAlreadyRunningConnection() {
        // Builds the same connection handling as initializeConnect and goes through the same
        // presence check before binding.
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                onWebRtcServiceConnected((iBinder as WebRtcService.LocalBinder).service)
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                onWebRtcServiceDisconnected()
            }
        }
        startAndBindWebRTCService(serviceConnection)
    }

    fun onClickHangUp(view: View) {
        // The button stays disabled while the dialog is open. EnableOnClickListener receives the
        // view, and only the confirm path sends the hangup packet.
        view.isEnabled = false
        // Cancel restores the button through EnableOnClickListener, and setCancelable(false)
        // ensures that one of the two buttons is always taken.
        val dialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.confirm_to_end_call))
            .setPositiveButton("Confirm") { _, _ ->
                dataManager.pubNubManager.pubNub
                    .publish().shouldStore(false)
                    .channel(callUser)
                    .message(Constants.generateHangupPacket(deviceId))
                    .async(HangUpResultCallback)
                // The local teardown runs right after the publish is queued and does not wait for
                // HangUpResultCallback.
                disconnect()
                textCallUserStatus.text =
                    lastApptStatus ?: getString(R.string.label_offline)
                handleCamControls(false)
                // Set again after disconnect so the subtitle ends on the disconnected label.
                textSubTitle.text = PeerConnectionState.DISCONNECTED.value
            }
            .setNegativeButton("Cancel", EnableOnClickListener(view))
            .create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    override fun disconnectedByUser(feedbackRequested: Boolean) {
        Log.d("WebRtcService", "disconnectedByUser")
        runOnUiThread {
            // The renderers are cleared and released before the service stops, because the remote
            // side has already ended the call.
            releaseViews()
            disconnect()
            textCallUserStatus.text = lastApptStatus ?: getString(R.string.label_offline)
            handleCamControls(false)
            // Feedback is offered only when the service asks for it.
            if (feedbackRequested) {
                navigateToFeedback()
            }
        }
    }

    private fun releaseViews() {
        Log.d(TAG, "releaseViews")
        // clearImage blanks the last shown frame before release frees each renderer's resources.
        localVideoView.clearImage()
        remoteVideoView.clearImage()

        localVideoView.release()
        remoteVideoView.release()
    }

    private fun disconnect() {
        service?.let {
            // The service is stopped before it is unbound, so the call ends even though this
            // activity gives up the binding.
            it.stop()
            unbindService()
        }
        // Both callers then run handleCamControls(false), which disables the orientation listener,
        // so any portrait request made here stays in force.
        invalidateRotateScreen()
        textSubTitle.text = PeerConnectionState.DISCONNECTED.value
    }

    private fun validateStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // WRITE_EXTERNAL_STORAGE is checked; once granted, onRequestPermissionsResult calls
            // this method again, and it then opens the picker.
            if (areAllPermissionsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                openGallery()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_READ_STORAGE_CODE
                )
            }
        } else {
            openGallery()
        }
    }

    private fun openGallery() {
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }.also {
            startActivityForResult(Intent.createChooser(it, "Select a file"), REQ_IMAGE_CODE)
        }
    }

    private fun navigateToFeedback() {
        //open dialog
        try {
            Log.d(TAG, "ShowDialogFeedback")
            // Any earlier feedback dialog with the same tag is dismissed, so at most one is shown.
            supportFragmentManager.findFragmentByTag("feedback-dialog")?.let {
                (it as? CallFeedbackDialog)?.dismiss()
            }

            val feedbackDialog = CallFeedbackDialog()
            feedbackDialog.setAppointmentId(appointmentId)
            feedbackDialog.doctorName = appointmentDetail?.doctor?.fullName
            feedbackDialog.callback = FeedbackSender(this)
            feedbackDialog.show(supportFragmentManager, "feedback-dialog")
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds but does not stop the service; only disconnect calls stop.
        unbindService()
        orientationEventListener.disable()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker (any result other than RESULT_OK) is ignored without a message.
        if (requestCode == REQ_IMAGE_CODE && resultCode == RESULT_OK) {
            val selectedUri = data?.data
            Log.d(TAG, "$selectedUri")
            if (selectedUri != null)
                sendAttachment(selectedUri)
            else
                toast("File not found")
        }
    }

    private fun sendAttachment(selectedUri: Uri) {
        FileUtils.getFile(this, selectedUri)?.let { file ->
            val size = file.length() / (1024 * 1024.0)
            val type = this.contentResolver.getType(selectedUri)
            Log.d(TAG, "####Selected File $file - $size,  File-Type - $type")
            if (size <= 5) {
                selectedFile = file
                attachmentUri = selectedUri

                LayoutInflater.from(this).inflate(
                    R.layout.attachment_item_view, attachmentContainer, false
                )?.let {
                    it.findViewById<TextView>(R.id.text_selected_file)?.text =
                        selectedFile?.name
                    // The remove button clears both the file and its URI, which keeps the two
                    // fields in step.
                    it.findViewById<ImageView>(R.id.image_remove_file)?.setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(view: View) {
                            attachmentUri = null
                            selectedFile = null
                            attachmentContainer.removeAllViews()
                        }
                    })
                    // Only one attachment is held at a time; a new pick replaces the earlier chip
                    // and file.
                    attachmentContainer.removeAllViews()
                    attachmentContainer.addView(it)
                }

            } else
                toast("File size is too large. must be less than 5MB")
        } ?: run {
            toast("File not found")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_VIDEO_CALL_CODE -> {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    // Re-runs the check, which now finds every permission granted and calls
                    // initializeConnect.
                    validatePermission()
                } else {
                    // Permission denied
                    Log.d(TAG, "Some permissions are not granted ask again ")
                    //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                    //shouldShowRequestPermissionRationale will return true
                    if (hasShouldShowRequestPermissionRationale(*NECESSARY_PERMISSIONS))
                        // The positive action asks again, while the negative action ends the
                        // activity.
                        showAlertDialog(null,
                            "Camera and Audio Permission required for video calling",
                            { _, _ ->
                                validatePermission()
                            },
                            { _, _ ->
                                toast("Go to settings and enable permissions")
                                finish()
                            })
                    else {
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        toast("Go to settings and enable permissions")
                        finish()
                    }
                }
            }
            REQUEST_READ_STORAGE_CODE -> {
                // Only the first result is checked, since only one storage permission is
                // requested.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    validateStoragePermission()
                } else {
                    // Permission denied
                    toast("Need Permission to pick attachment")
                }

            }

            else -> {
                // Any request code other than the two handled here crashes the activity.
                throw IllegalStateException("Unknown permission request code $requestCode")
            }
        }

    }

    fun onClickSendMessage(view: View) {
        val message = mChatEditText.text.toString()

        // Nothing is sent when the text is empty and no file is attached.
        if (message == "" && selectedFile == null) {
            return
        }

        try {
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "message_type", "message"
                ).addFormDataPart(
                    "message", message.ifEmpty { selectedFile?.name ?: "Attachment" }
                ).addFormDataPart(
                    "appointment_id", appointmentId.toString()
                )
            selectedFile?.let {
                // The URI is non-null here because sendAttachment sets it together with
                // selectedFile. If the resolver returns no type, or toMediaTypeOrNull cannot parse
                // it, the part has no content type.
                val fileBody = it.asRequestBody(
                    contentResolver.getType(attachmentUri!!)?.toMediaTypeOrNull()
                )

                requestBody.addFormDataPart("attachment", it.name, fileBody)
            }

            viewModel.sendAppointmentMessagePart(
                requestBody.build(),
                SendMessageResultHandler(this)
            )
            if (selectedFile != null)
                toast("File Uploading...")
            // The selection is cleared as soon as the request is handed off, before the result
            // reaches SendMessageResultHandler.
            selectedFile = null
            attachmentUri = null
            attachmentContainer.removeAllViews()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The keyboard is hidden and the input cleared for every send attempt that gets past the
        // empty check.
        hideSoftInput(view)
        mChatEditText.setText("")
    }

    fun onClickInfo(view: View) {
        if (appointmentDetail == null) return
        showProgressDialog()
        // Because observeOn comes before map, the list is built on the main thread, and the work
        // is added to compositeDisposable.
        compositeDisposable.add(Single.just(appointmentDetail!!).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).map {
                val itemList = arrayListOf<ItemInfo>()

                it.id?.let { id ->
                    if (id > 0) itemList.add(
                        ItemInfo(
                            getString(R.string.label_ref_no), id.toString()
                        )
                    )
                }

                val doctorName = it.doctor?.fullName
                // A doctor row is always added, with the any-doctor text used when there is no
                // name.
                if (!doctorName.isNullOrEmpty()) itemList.add(
                    ItemInfo(
                        getString(R.string.label_doctor), doctorName
                    )
                ) else itemList.add(
                    ItemInfo(
                        getString(R.string.label_doctor),
                        getString(R.string.any_doctor)
                    )
                )
                it.speciality?.name?.let { name ->
                    if (name.isNotEmpty()) itemList.add(
                        ItemInfo(
                            getString(R.string.label_speciality), name
                        )
                    )
                }

                it.createdOn?.let { createdOn ->
                    if (createdOn.isNotEmpty()) itemList.add(
                        ItemInfo(
                            getString(R.string.label_requested_on), createdOn
                        )
                    )
                }

                it.appointmentDateTime?.let { apptDateTime ->
                    if (apptDateTime.isNotEmpty()) itemList.add(
                        ItemInfo(
                            getString(R.string.label_appt_dt), apptDateTime
                        )
                    )
                }

                it.appointmentType?.let { apptType ->
                    if (apptType.isNotEmpty()) itemList.add(
                        ItemInfo(
                            getString(R.string.label_appt_type), apptType
                        )
                    )
                }

                it.apptStatus?.let { apptStatus ->
                    if (apptStatus.isNotEmpty()) itemList.add(
                        ItemInfo(
                            getString(R.string.label_appt_status), apptStatus
                        )
                    )
                }

                it.reasonForAppointment?.let { reason ->
                    if (reason.isNotEmpty()) itemList.add(
                        ItemInfo(
                            getString(R.string.label_reason_for_appt), reason
                        )
                    )
                }

                return@map itemList
            }.subscribe(Consumer {
                hideProgressDialog()
                if (it.size > 0)
                    populateAppointmentInfo(it)
            }, Consumer { hideProgressDialog() })
        )
    }

    private fun populateAppointmentInfo(info: List<ItemInfo>) {
        // The instance is kept in the dialog field after it is shown.
        dialog = AppointmentInfoDialog.getInstance()
        dialog?.apply {
            itemInfoList = info
            show(this@VideoChatActivity.supportFragmentManager, "Dialog")
        }

    }


    fun onClickAttachment(view: View) {
        validateStoragePermission()
    }

    fun onSwitchCamera(view: View) {
        service?.switchCamera()
    }

    fun onTakeCapture(view: View) {
        // When no service is bound, the comparison is false, so the capture still goes ahead.
        if (service?.isCameraEnabled() == false) {
            toast("Enable the camera")
            return
        }
        // The frame listener receives the next rendered local frame at full scale (1f) and is then
        // removed by the renderer.
        localVideoView.addFrameListener(VideoChatFrameListener(this), 1f)
    }

    /**
     * true only if a permission rationale should be shown for every given permission
     */
    private fun hasShouldShowRequestPermissionRationale(vararg permissions: String): Boolean {
        // With no permissions passed, the loop never runs and the result is true.
        var flag = true
        for (permission in permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                flag = false
                break
            }
        }
        return flag
    }

    /**
     * rotate screen if device orientation is landscape to portrait
     */

    private fun invalidateRotateScreen() {
        resources.configuration.let {
            if (it.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Forces portrait; the orientation listener releases this to the sensor only while
                // it is enabled and the device is held upright.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        resources.configuration.let {
            // In landscape, back only turns the screen to portrait; a second back press in
            // portrait leaves the activity.
            if (it.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else super.onBackPressed()
        }
    }

    companion object {
        const val TAG = "VideoChatActivity"
        /**
         * These three request codes tell apart the camera and microphone request, the storage
         * request and the file picker result.
         */
        const val REQUEST_VIDEO_CALL_CODE = 1
        const val REQUEST_READ_STORAGE_CODE = 2
        const val REQ_IMAGE_CODE = 3
        const val IS_ANSWERED = "is_answered"
        /**
         * Saved only while the remote video is visible and read back in onCreate.
         */
        private const val KEY_IN_CHAT = "key:in_chat"
        private val NECESSARY_PERMISSIONS =
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

}
