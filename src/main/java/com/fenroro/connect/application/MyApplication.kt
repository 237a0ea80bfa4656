/*
 * Starts crash reporting, the saved locale, a fixed light theme, Facebook event logging, the data
 * layer and the PubNub client when the process starts, then registers three notification channels.
 * subscribeChannel subscribes one user's standby and chat channels with presence and attaches a
 * single shared SubscribeCallback. That callback sends standby messages to incoming-call handling
 * or to stopping IncomingCallService, and sends chat packets either to a delete broadcast or to
 * onMessageReceived. onMessageReceived tries a local broadcast to an open screen first, and only
 * fetches the message and posts a notification when nothing receives it. The subscribed flag, the
 * channel names and userName are shared by subscribeChannel, the callback and unsubscribeAll.
 */
package com.fenroro.connect.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import com.fenroro.connect.R
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.extension.dispatchIncomingCall
import com.fenroro.connect.extension.isMyServiceRunning
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.model.PNMessage
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.network.SingleCallbackWrapper
import com.fenroro.connect.pubnub.PubNubManager
import com.fenroro.connect.service.IncomingCallService
import com.fenroro.connect.ui.call.VideoChatActivity
import com.fenroro.connect.utils.LocaleHelper
import com.fenroro.connect.utils.NotificationUtil
import com.yariksoffice.lingver.Lingver
import io.reactivex.disposables.CompositeDisposable

/**
 * Holds one PubNub subscription per process for the signed-in user and turns its realtime traffic
 * into broadcasts, call dispatches and notifications.
 */
class MyApplication : MultiDexApplication() {

    private lateinit var dataManager: DataManager
    private lateinit var dataRepository: DataRepository
    /**
     * Public and assigned once in onCreate from pubNubManager.pubNub; reading it before onCreate
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var pubNub: PubNub
    private lateinit var pubNubManager: PubNubManager

    /**
     * Set only in subscribeChannel, for example "u1-stdby" and "u1.chat" for user "u1"; the
     * callback and unsubscribeAll read them afterwards.
     */
    private lateinit var stdByChannel: String
    private lateinit var chatChannel: String

    /**
     * Empty until subscribeChannel runs; it is copied into every parsed call response and chat
     * message.
     */
    private var userName: String = ""
    /**
     * Guards against subscribing twice. It is set before subscribing and cleared on failure, on
     * connectivity loss, on reconnect and in unsubscribeAll, so the next subscribeChannel call
     * subscribes again.
     */
    private var subscribed = false
    private lateinit var firebaseCrashlytics: FirebaseCrashlytics

    /**
     * Order matters: dataRepository is built from dataManager, and pubNubManager and pubNub come
     * from dataManager, so dataManager must be created first.
     */
    override fun onCreate() {
        super.onCreate()
        firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true)
        // Applies the language that LocaleHelper has stored for this context before any screen is
        // created.
        Lingver.init(this, LocaleHelper.getLanguage(this))
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Forces light mode whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        FacebookSdk.fullyInitialize()
        AppEventsLogger.activateApp(this)
        dataManager = DataManager.getInstance(this)
        dataRepository = DataRepository.getInstance(dataManager)
        pubNubManager = dataManager.pubNubManager
        pubNub = pubNubManager.pubNub
        createNotificationChannels()
    }


    /**
     * Synchronized on the application instance, so concurrent callers run one at a time and only
     * the first one that sees subscribed == false goes on.
     */
    @Synchronized
    fun subscribeChannel(pnUsername: String) {
        if (subscribed) return
        try {
            userName = pnUsername
            stdByChannel = "$pnUsername-stdby"
            chatChannel = "$pnUsername.chat"
            Log.d(TAG, "StdByChannel - $stdByChannel & ChatChannel - $chatChannel")
            // The flag is raised before the network calls; if any of them throws, the outer catch
            // lowers it again so a later call can retry.
            subscribed = true
            try {
                // Diagnostic only: it logs each channel already subscribed and whether either of
                // this user's channels is among them. A failure here is printed and does not stop
                // the subscribe below.
                val subscribedChannels = pubNubManager.pubNub.subscribedChannels
                val existed = subscribedChannels.any {
                    Log.d(TAG, "SubscribedChannel - $it")
                    it == stdByChannel || it == chatChannel
                }
                Log.d(TAG, "SubscribedChannel Already Exist - $existed")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val pubNub = pubNubManager.pubNub
            // Both channels are subscribed in one request, with presence, so join and leave events
            // reach presence() as well as messages.
            pubNub.subscribe().channels(mutableListOf(stdByChannel, chatChannel)).withPresence()
                .execute()
            // The listener is added after each successful subscribe. If subscribed was cleared by
            // a status callback and this runs again, the callback is removed first so that it is
            // registered once.
            pubNub.removeListener(subscribeCallback)
            pubNub.addListener(subscribeCallback)
        } catch (e: Exception) {
            // Failures are recorded in Crashlytics and the flag is reset, so this user stays
            // unsubscribed until the method is called again.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.d(TAG, e.toString())
            e.printStackTrace()
            subscribed = false
        }
    }

    /**
     * Each nested let returns silently when its value is null: packet, usermsg, msgUuid,
     * appointmentId or appointmentMessageId. A missing doctor name becomes "Unknown", and msgUuid
     * is only logged.
     */
    private fun onMessageReceived(pnMessage: PNMessage) {
        pnMessage.packet?.let { pnPacket ->
            pnPacket.usermsg?.let { user ->
                val fullName = user.doctorFullname ?: "Unknown"
                user.msgUuid?.let { msgUuid ->
                    Log.d(TAG, "onMessageReceived - $msgUuid - $pnMessage")
                    user.appointmentId?.let { appointmentId ->
                        val appointmentIdNonNull = appointmentId.toInt()
                        user.appointmentMessageId?.let { appointmentMessageId ->
                            // First check if there's a screen listening for this appointmentId
                            val manager = LocalBroadcastManager.getInstance(this)
                            // The action is suffixed with the appointment id so that only a
                            // receiver registered for that one appointment matches; for id 42 it
                            // is "com.fenroro.connect.CHAT_SERVICE.42".
                            val channelBroadcast = "com.fenroro.connect.CHAT_SERVICE.$appointmentIdNonNull"
                            val sentBroadcast = Intent(channelBroadcast).also {
                                it.putExtra("appointment_id", appointmentIdNonNull)
                                it.putExtra("appointment_message_id", appointmentMessageId)
                            }.let {
                                // sendBroadcast returns true only when at least one registered
                                // receiver matched the action, so this records whether an open
                                // screen took the message.
                                manager.sendBroadcast(it)
                            }
                            Log.d(TAG, "sentBroadcast - $sentBroadcast")
                            // A notification is posted only when no screen is listening; the
                            // message text is loaded from the repository by appointment and
                            // message id first.
                            if (!sentBroadcast) {
                                //there's no broadcast receiving, thus show the notification
                                dataRepository.getAppointmentMessage(
                                    appointmentIdNonNull,
                                    appointmentMessageId
                                )
                                    .subscribe(object :
                                        SingleCallbackWrapper<ApptMessage>(disposable = CompositeDisposable()) {
                                        override fun onSuccess(t: ApptMessage) {
                                            // A null message body is shown as an empty string, not
                                            // skipped.
                                            val message = t.message ?: ""
                                            val intent =
                                                Intent(this@MyApplication, VideoChatActivity::class.java).also { intent ->
                                                        intent.putExtra("com.fenroro.connect.CALL_RESPONSE", IncomingCallResponse(
                                                                    pnMessage.number,
                                                                    callTime = null,
                                                                    appointmentId = appointmentIdNonNull,
                                                                    doctorFullName = fullName,
                                                                    userName = pnMessage.userName
                                                                )
                                                            )
                                                    }
                                            // The appointment id is the request code and
                                            // FLAG_UPDATE_CURRENT is set, so messages for the same
                                            // appointment reuse one PendingIntent. For example,
                                            // two messages for appointment 42 share request code
                                            // 42, and the later one's extras replace the earlier
                                            // ones.
                                            val pIntent = PendingIntent.getActivity(
                                                this@MyApplication,
                                                appointmentIdNonNull,
                                                intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT
                                            )
                                            NotificationUtil.showMessageNotification(
                                                this@MyApplication,
                                                appointmentIdNonNull,
                                                fullName,
                                                message,
                                                R.drawable.ic_message_black_24dp,
                                                pIntent
                                            )
                                        }

                                        override fun onApiError(t: ApiServiceException) {

                                        }
                                    })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the deletion to any screen registered for this appointment, with an action keyed per
     * appointment in the same way as chat messages. Unlike onMessageReceived, it posts no
     * notification when nothing receives it.
     */
    private fun onMessageDeleted(packet: JsonObject) {
        val usermsg = packet.getAsJsonObject("usermsg")
        val appointmentId = usermsg["appointment_id"].asInt
        val deleteMessageId = usermsg["delete_message"].asInt
        val manager = LocalBroadcastManager.getInstance(this)
        val channelBroadcast = "com.fenroro.connect.DELETE_CHAT.$appointmentId"
        Intent(channelBroadcast).also {
            it.putExtra("appointment_id", appointmentId)
            it.putExtra("delete_message", deleteMessageId)
        }.let {
            manager.sendBroadcast(it)
        }
    }

    /**
     * A single instance, so that removeListener in subscribeChannel and unsubscribeAll finds the
     * same object that addListener registered.
     */
    private val subscribeCallback = object : SubscribeCallback() {
        override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
            Log.d(TAG, "pnSignalResult - $pnSignalResult")
        }

        override fun status(pubnub: PubNub, pnStatus: PNStatus) {
            Log.d(
                TAG,
                "pnStatus - ${pnStatus.category} and ${pnStatus.operation} and ${pnStatus.affectedChannels} and ${pnStatus.uuid}"
            )
            // Connected is only logged. Network issues, unexpected disconnects and reconnects
            // lower subscribed so the next subscribeChannel call subscribes and registers again.
            // Timeouts and unknown statuses ask the client to reconnect, and all other categories
            // are ignored.
            when (pnStatus.category) {
                PNStatusCategory.PNConnectedCategory -> {
                    Log.d(TAG, "Successfully connected to channel")
                }
                PNStatusCategory.PNNetworkIssuesCategory,
                PNStatusCategory.PNUnexpectedDisconnectCategory -> {
                    Log.e(TAG, "Connectivity lost")
                    subscribed = false
                }
                PNStatusCategory.PNReconnectedCategory -> {
                    Log.d(TAG, "Successfully reconnected to channel")
                    subscribed = false
                }
                PNStatusCategory.PNTimeoutCategory -> {
                    Log.d(TAG, "channel Timeout")
                    pubnub.reconnect()
                }
                PNStatusCategory.PNUnknownCategory -> {
                    Log.d(TAG, "UnknownCategory")
                    pubnub.reconnect()
                }
                else -> {
                }
            }
        }

        override fun user(pubnub: PubNub, pnUserResult: PNUserResult) {
            Log.d(TAG, "pnUserResult - $pnUserResult")
        }

        override fun messageAction(
            pubnub: PubNub,
            pnMessageActionResult: PNMessageActionResult
        ) {
            Log.d(TAG, "pnMessageActionResult - $pnMessageActionResult")
        }

        // Logs the event and every joining or leaving uuid. Any join on one of this user's two
        // channels then sets the presence state {"status":"Live"} on that channel; the joining
        // uuid is not checked.
        override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
            val channel = pnPresenceEventResult.channel
            val event = pnPresenceEventResult.event
            Log.d(TAG, "pnPresenceEventResult = ${pnPresenceEventResult.state} and $channel and $event and ${pnPresenceEventResult.occupancy} and ${pnPresenceEventResult.hereNowRefresh}")
            pnPresenceEventResult.join?.forEach {
                Log.d(TAG, "####Presence Join -> $it")
            }
            pnPresenceEventResult.leave?.forEach {
                Log.d(TAG, "####Presence Leave -> $it")
            }

            if (listOf(stdByChannel, chatChannel).contains(channel) && event == "join") {
                pubNubManager.setPresenceState(channel, JsonObject().apply { addProperty("status", "Live") })
            }
        }

        // Messages are routed by channel name; messages on any other channel fall through both
        // branches and are only logged.
        override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
            val channel = pnMessageResult.channel
            val message = pnMessageResult.message.asJsonObject
            Log.d(
                TAG,
                "pnMessageResult -> $channel and message $message  and ${pnMessageResult.subscription} and ${pnMessageResult.publisher}  and ${pnMessageResult.userMetadata}"
            )
            if (channel == stdByChannel) {
                try {
                    // A "call_user" key means the whole message is parsed as an
                    // IncomingCallResponse, stamped with userName and dispatched. A "hangup" key
                    // stops the incoming-call service only if it is running. Parse or dispatch
                    // errors are printed and dropped.
                    if (message.has("call_user")) {
                        val callResponse =
                            GsonBuilder().create().fromJson(message, IncomingCallResponse::class.java)
                        callResponse.userName = userName
                        dispatchIncomingCall(callResponse)
                    }
                    else if(message.has("hangup")) {
                        if(isMyServiceRunning(IncomingCallService::class.java)) {
                            val stopServiceIntent =
                                Intent(this@MyApplication, IncomingCallService::class.java).also {
                                    it.action = IncomingCallService.ACTION_STOP_FOREGROUND_SERVICE
                                }
                            // The stop request goes through startForegroundService, carrying
                            // ACTION_STOP_FOREGROUND_SERVICE, to the already running service.
                            ContextCompat.startForegroundService(this@MyApplication, stopServiceIntent)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (channel == chatChannel) {
                // Chat messages need a "packet" with a "usermsg" to be handled. A usermsg that has
                // "delete_message" is treated as a deletion, and any other is parsed as a full
                // PNMessage.
                if (!message.has("packet"))
                    return
                val packet = message.getAsJsonObject("packet")
                Log.d(TAG, "Chat $channel - $packet")
                if (packet.has("usermsg")) {
                    if (packet.getAsJsonObject("usermsg").has("delete_message")) {
                        onMessageDeleted(packet)
                    }
                    else {
                        try {
                            val pnMessage =
                                GsonBuilder().create().fromJson(message, PNMessage::class.java)
                            pnMessage.userName = userName
                            onMessageReceived(pnMessage)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        override fun space(pubnub: PubNub, pnSpaceResult: PNSpaceResult) {
            Log.d(TAG, "pnSpaceResult - $pnSpaceResult")
        }

        override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
            Log.d(TAG, "pnMembershipResult - $pnMembershipResult")
        }
    }

    /**
     * Incoming calls get high importance, and background work and messages get default importance.
     * Creating a channel whose id already exists does not change its importance, so edits here do
     * not reach installs where the channel already exists.
     */
    private fun createNotificationChannels() {
        val incomingNotificationImportance = NotificationManager.IMPORTANCE_HIGH
        val backgroundNotificationImportance = NotificationManager.IMPORTANCE_DEFAULT
        val meetingNotificationImportance = NotificationManager.IMPORTANCE_DEFAULT
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val backgroundChannel = NotificationChannel(
                BACKGROUND_MEETING_NOTIFICATIONS_CHANNEL_ID,
                getString(R.string.background_work_notifications_channel),
                backgroundNotificationImportance
            ).apply {
                description =
                    getString(R.string.background_work_notification_channel_description)
            }
            // Register the channel with the system
            notificationManager.createNotificationChannel(backgroundChannel)

            val incomingChannel = NotificationChannel(
                INCOMING_NOTIFICATIONS_CHANNEL_ID,
                getString(R.string.incoming_notifications_channel),
                incomingNotificationImportance
            ).apply {
                description = getString(R.string.incoming_notification_channel_description)
            }
            // Register the channel with the system
            notificationManager.createNotificationChannel(incomingChannel)

            val messageChannel = NotificationChannel(
                MESSAGE_NOTIFICATIONS_CHANNEL_ID,
                getString(R.string.incoming_notifications_channel),
                meetingNotificationImportance
            ).apply {
                description = getString(R.string.incoming_notification_channel_description)
            }
            // Register the channel with the system
            notificationManager.createNotificationChannel(messageChannel)
        }

    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices, so this log cannot be relied on for cleanup.
     */
    override fun onTerminate() {
        super.onTerminate()
        Log.d(TAG, "onTerminate")
    }

    /**
     * Lowers the flag first, then disconnects both channels through pubNubManager and detaches the
     * callback. If subscribeChannel never ran, reading the lateinit channel names throws; the
     * exception is caught and recorded in Crashlytics.
     */
    fun unsubscribeAll() {
        subscribed = false
        try {
            pubNubManager.disconnect(listOf(stdByChannel, chatChannel))
            pubNubManager.pubNub.removeListener(subscribeCallback)
        } catch (e: Exception) {
            firebaseCrashlytics.recordException(e)
        }
    }

    /**
     * The three channel ids are the ones createNotificationChannels registers; any notification
     * posted on another id has no channel to go to on API 26 and above.
     */
    companion object {
        const val DB_NAME = "ConnectDB.db"
        const val DB_VERSION = 1
        const val BACKGROUND_MEETING_NOTIFICATIONS_CHANNEL_ID = "meeting_channel"
        const val INCOMING_NOTIFICATIONS_CHANNEL_ID = "incoming_channel"
        const val MESSAGE_NOTIFICATIONS_CHANNEL_ID = "message_channel"
        const val TAG = "MyApplication"
    }
}
