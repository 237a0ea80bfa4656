/*
 * Handles Firebase Cloud Messaging callbacks: token refreshes and incoming pushes. A new token is
 * saved in shared preferences, sent to the backend, and, for a logged-in user, registered with
 * PubNub along with the previous token. Pushes are routed by their nav_to data value to three
 * handlers. Each handler first fires an in-app local broadcast and falls back to a tagged system
 * notification through sendNotification only when no receiver is registered. Pushes without nav_to
 * are incoming calls or appointment chat messages. Every message path requires a logged-in user;
 * token handling does not.
 */
package com.fenroro.connect.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import com.fenroro.connect.R
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.extension.dispatchIncomingCall
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.network.SingleCallbackWrapper
import com.fenroro.connect.pubnub.PubNubManager
import com.fenroro.connect.ui.call.VideoChatActivity
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.ui.main.me.ViewReplyActivity
import com.fenroro.connect.ui.notification.detail.NotificationDetailActivity
import com.fenroro.connect.utils.NotificationUtil
import io.reactivex.disposables.CompositeDisposable
import java.util.Random

class MyMessagingService : FirebaseMessagingService() {

    override fun onNewToken(fcmToken: String) {
        super.onNewToken(fcmToken)
        // An empty token returns before anything is stored or sent, so the saved token and the
        // registration flag stay as they were.
        if (fcmToken.isEmpty()) return

        Log.i(TAG, "####newFcmToken = $fcmToken")

        val dataManager = DataManager.getInstance(applicationContext)
        val sharedPreferenceManager = dataManager.sharedPreferenceManager

        // The registration flag is cleared on every new token, so code that reads it treats the
        // new token as not yet registered.
        sharedPreferenceManager.isNotificationRegistered = false
        // The old token must be read before it is overwritten, because PubNub registration
        // receives both tokens; if reading fails, an empty string is passed as the old token.
        val oldToken = try {
            sharedPreferenceManager.fcmToken
        } catch (e: Exception) {
            ""
        }
        sharedPreferenceManager.fcmToken = fcmToken

        // Only ApiServiceException is caught here. Of those, only status code 4 is reported to
        // Crashlytics; the rest are just printed.
        try {
            DataRepository.getInstance(dataManager).updateNewFCMToken(fcmToken)
        } catch (apiException: ApiServiceException) {
            apiException.printStackTrace()

            if (apiException.statusCode == 4) {
                FirebaseCrashlytics.getInstance().recordException(apiException)
            }
        }

        // PubNub registration needs the user's pnUsername, so it runs only for a logged-in user.
        if (sharedPreferenceManager.isUserLoggedIn) {
            val pnUsername = sharedPreferenceManager.pnUsername

            PubNubManager.getInstance(applicationContext)
                    .sendRegistrationToPubNub(pnUsername, fcmToken, oldToken)
        }
    }

    /**
     * Routes an incoming FCM message by its nav_to value; messages without one
     * carry either an incoming call or an appointment chat message.
     *
     * @param remoteMessage Remote data from FCM server
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "####From: ${remoteMessage.from}")

        val dataMap = remoteMessage.data

        // A push with an empty data map is dropped entirely, even if it has a notification
        // payload.
        if (dataMap.isNotEmpty()) {
            val navTo = dataMap[NAV_FLAG]
            if (navTo != null) {
                // Matching is exact and case-sensitive. Any other nav_to value, including
                // NAV_TO_MY_APPOINTMENT, does nothing.
                when (navTo) {
                    NAV_TO_MESSAGE -> {
                        onQuestionReceived(remoteMessage)
                    }
                    NAV_TO_APPOINTMENT -> {
                        onAppointmentReceived(remoteMessage)
                    }
                    NAV_TO_NOTIFICATION -> {
                        onNotificationReceived(remoteMessage)
                    }
                }
            } else {
                val dm = DataManager.getInstance(applicationContext)
                val preferenceManager = dm.sharedPreferenceManager

                if (!preferenceManager.isUserLoggedIn) return

                if (dataMap.containsKey("call_user")) {
                    // The string map is serialized to JSON and read back, so Gson fills
                    // IncomingCallResponse fields whose names match the data keys.
                    val gson = GsonBuilder().create()
                    val json = gson.toJson(dataMap)
                    val response = gson.fromJson(json, IncomingCallResponse::class.java)
                    // Whatever the payload carried, userName is replaced with the local user's
                    // pnUsername before dispatch.
                    response?.userName = preferenceManager.pnUsername

                    response?.let { dispatchIncomingCall(it) }
                } else if (dataMap.containsKey("appointment_message_id")) {
                    // Appointment chat messages need the notification payload for their text;
                    // without it nothing happens.
                    remoteMessage.notification?.let { onAppointmentMessageReceived(it, dataMap) }
                }
            }
        }
    }

    /**
     * All five inputs are required. A missing body, msg_uuid, appointment_id or
     * appointment_message_id ends the method silently, and the ids are parsed with toInt.
     */
    private fun onAppointmentMessageReceived(notification: RemoteMessage.Notification, dataMap: Map<String, String>) {
        val dm = DataManager.getInstance(applicationContext)
        val dr = DataRepository.getInstance(dm)

        val message = notification.body ?: return
        val doctorFullName = dataMap["doctor_fullname"] ?: "Unknown"
        val channel = dataMap["msg_uuid"]
        if (channel == null) return
        Log.d(TAG, "onAppointmentMessageReceived - $channel")
        val apptId = (dataMap["appointment_id"] ?: return).toInt()
        val apptMsgId = (dataMap["appointment_message_id"] ?: return).toInt()

        // The appointment id is part of the action, so only a receiver registered for that
        // appointment gets it. For example, appointment 42 broadcasts
        // "com.fenroro.connect.CHAT_SERVICE.42".
        val intent = Intent("com.fenroro.connect.CHAT_SERVICE.$apptId").apply {
            putExtra("appointment_id", apptId)
            putExtra("appointment_message_id", apptMsgId)
        }

        // LocalBroadcastManager returns true only when at least one registered receiver matched
        // the intent.
        val sentBroadcast = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        Log.d("MyApplication", "sentBroadcast - $sentBroadcast")

        // Nobody is listening to the chat broadcast, so fetch the message and notify instead
        if (!sentBroadcast) {
            dr.getAppointmentMessage(apptId, apptMsgId)
                    .subscribe(object : SingleCallbackWrapper<ApptMessage>(null, CompositeDisposable()) {
                        override fun onSuccess(t: ApptMessage) {
                            // The chat notification reuses the call payload type, with msg_uuid as
                            // the channel, so tapping it opens VideoChatActivity for that
                            // appointment.
                            val callData = IncomingCallResponse(
                                    channel, null, apptId, doctorFullName,
                                    dm.sharedPreferenceManager.pnUsername)
                            val chatIntent = Intent(this@MyMessagingService, VideoChatActivity::class.java).apply {
                                putExtra("com.fenroro.connect.CALL_RESPONSE", callData)
                            }

                            // Using apptId as the request code gives each appointment its own
                            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an
                            // existing one with the same code.
                            val pendingIntent = PendingIntent.getActivity(this@MyMessagingService, apptId,
                                    chatIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                            NotificationUtil.showMessageNotification(this@MyMessagingService, apptId, doctorFullName,
                                    message, R.drawable.ic_message_black_24dp, pendingIntent)
                        }

                        override fun onApiError(t: ApiServiceException) {

                        }

                    })
        }
    }

    /**
     * Local broadcast notification
     * extras {id}
     */
    private fun onNotificationReceived(remoteMessage: RemoteMessage) {
        // Any exception in this handler, including a non-numeric id in the toInt call below, is
        // recorded to Crashlytics, and then no notification is posted.
        try {
            val sharedPref = DataManager.getInstance(applicationContext).sharedPreferenceManager
            if (!sharedPref.isUserLoggedIn) return

            val id = remoteMessage.data[DATA_ID]?.toInt() ?: 0
            val intent = Intent("com.fenroro.connect.notification")
            val manager = LocalBroadcastManager.getInstance(this)

            // The broadcast carries no extras; a listening screen is only told that something
            // arrived, and no system notification is shown.
            if (!manager.sendBroadcast(intent)) {
                // The user's notification setting gates only this fallback, not the in-app
                // broadcast.
                if (sharedPref.isNotificationEnabled) {
                    val resultIntent = Intent(this, NotificationDetailActivity::class.java).apply {
                        putExtra("notification_id", id)
                    }

                    // TaskStackBuilder adds the destination's parent activities, so Back from the
                    // detail screen leads into the app. The notification id doubles as the request
                    // code, keeping PendingIntents for different ids apart.
                    val pendingIntent = TaskStackBuilder.create(this).run {
                        addNextIntentWithParentStack(resultIntent)
                        getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT)
                    }

                    // getPendingIntent can return null; in that case nothing is posted.
                    pendingIntent ?: return

                    sendNotification(id, remoteMessage, pendingIntent, NAV_TO_NOTIFICATION)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Local broadcast notification
     * message and extras {id, nav_to}
     */
    private fun onQuestionReceived(remoteMessage: RemoteMessage) {
        try {
            val sharedPref = DataManager.getInstance(applicationContext).sharedPreferenceManager
            if (!sharedPref.isUserLoggedIn) return

            val intent = Intent("com.fenroro.connect.message_reply")
            val manager = LocalBroadcastManager.getInstance(this)

            if (!manager.sendBroadcast(intent)) {
                if (sharedPref.isNotificationEnabled) {
                    // The id is parsed only in the fallback branch. The destination gets it twice:
                    // as the raw string under DATA_ID and as the int under message_id.
                    val id = remoteMessage.data[DATA_ID]?.toInt() ?: 0
                    val resultIntent = Intent(this, ViewReplyActivity::class.java).apply {
                        putExtra(NAV_FLAG, NAV_TO_MESSAGE)
                        putExtra(DATA_ID, remoteMessage.data[DATA_ID])
                        putExtra("message_id", id)
                    }

                    val pendingIntent = TaskStackBuilder.create(this).run {
                        addNextIntentWithParentStack(resultIntent)
                        getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT)
                    }

                    pendingIntent ?: return

                    sendNotification(id, remoteMessage, pendingIntent, NAV_TO_MESSAGE)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Local broadcast notification
     * appointment and ext {id, nav_to}
     */
    private fun onAppointmentReceived(remoteMessage: RemoteMessage) {
        try {
            val sharedPref = DataManager.getInstance(applicationContext).sharedPreferenceManager
            if (!sharedPref.isUserLoggedIn) return

            val intent = Intent("com.fenroro.connect.appointment")
            val manager = LocalBroadcastManager.getInstance(this)

            if (!manager.sendBroadcast(intent)) {
                if (sharedPref.isNotificationEnabled) {
                    // Unlike the other handlers, toIntOrNull maps a missing or malformed id to 0.
                    // All such pushes therefore share request code 0 and notification id 0 under
                    // the Appointment tag, and each replaces the previous one.
                    val id = remoteMessage.data[DATA_ID]?.toIntOrNull() ?: 0
                    val resultIntent = Intent(this, HomeActivity::class.java).apply {
                        putExtra(NAV_FLAG, NAV_TO_APPOINTMENT)
                        putExtra(DATA_ID, remoteMessage.data[DATA_ID])
                    }

                    val pendingIntent = TaskStackBuilder.create(this).run {
                        addNextIntentWithParentStack(resultIntent)
                        getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT)
                    }

                    pendingIntent ?: return

                    sendNotification(id, remoteMessage, pendingIntent, NAV_TO_APPOINTMENT)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * requestCode serves as the notification id. Together with tag, it decides whether a new post
     * replaces an existing notification.
     */
    private fun sendNotification(requestCode: Int = 0, remoteMessage: RemoteMessage,
                                 pendingIntent: PendingIntent?, tag: String? = null) {

        pendingIntent ?: return
        Log.d(TAG, "####sendNotification $pendingIntent")
        try {
            val title: String
            val messageBody: String

            // Prefer the notification payload, fall back to the data payload
            val notification = remoteMessage.notification
            // Missing title or body fields become empty strings rather than skipping the
            // notification.
            if (notification != null) {
                messageBody = notification.body ?: ""
                title = notification.title ?: ""
            } else {
                with(remoteMessage.data) {
                    messageBody = this["body"] ?: ""
                    title = this["title"] ?: ""
                }
            }

            // The same resource id names both the builder's channel and the channel created below,
            // so they always match.
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)

            val largeIconBitmap = BitmapFactory.decodeResource(
                    resources, R.mipmap.ic_launcher)

            //build notification
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .setContentInfo(title)
                    .setLargeIcon(largeIconBitmap)
                    .setLights(Color.GREEN, 1000, 300)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)

            //based on device version, create the notification channel
            val notificationManager
                    = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Channel creation repeats on every push. For an existing channel id, the system keeps
            // the importance and settings the user already has. From Android O on, the channel's
            // lights, sound and vibration apply, while the builder's setLights, setSound and
            // setDefaults affect only older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                        channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                channel.description = "Receive announcement"
                channel.setShowBadge(true)
                channel.canShowBadge()
                channel.enableLights(true)
                channel.lightColor = Color.RED
                channel.enableVibration(true)
                // The pattern alternates off and on durations in milliseconds, starting with off:
                // wait 100, vibrate 200, wait 300, vibrate 400, wait 500.
                channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500)
                notificationManager.createNotificationChannel(channel)
            }

            //show/post notification with specific id to notify the receiver/s later to cancel same id if needs;
            // each push is posted under its route as tag and its item's id, so one does not replace another
            if (tag.isNullOrEmpty()) {
                // With a tag, the tag and id pair identifies the notification. For example,
                // Question id 5 and Notification id 5 can both be shown at once.
                notificationManager.notify(requestCode/*ID of notification*/, notificationBuilder.build())
            } else {
                notificationManager.notify(tag, requestCode/*ID of notification*/, notificationBuilder.build())
            }
        } catch (e: Exception) {
            // Failures are recorded but not rethrown, so a failed notification never reaches the
            // calling handler's own catch block.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    companion object {
        private val TAG = MyMessagingService::class.java.simpleName

        /**
         * This key is read from the push data and also written as an extra for the activity that
         * opens, so both sides rely on the same name.
         */
        const val NAV_FLAG = "nav_to"
        const val DATA_ID = "id"
        /**
         * These values are matched exactly against the nav_to data, and the ones passed to
         * sendNotification also become notification tags.
         */
        const val NAV_TO_MESSAGE = "Question"
        const val NAV_TO_APPOINTMENT = "Appointment"
        const val NAV_TO_MY_APPOINTMENT = "My Appointment"
        const val NAV_TO_NOTIFICATION = "Notification"

        /**
         * Random request code between 100 and 900099
         */
        private fun getRequestCode(): Int = Random().nextInt(900000) + 100
    }
}
