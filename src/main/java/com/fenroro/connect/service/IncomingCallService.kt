/*
 * Runs an incoming video call as a foreground service that is driven entirely by intent actions.
 * The start action reads the call details from the extras, posts an ongoing call notification with
 * Answer and Reject actions and a full-screen screen, and starts the ringtone. Reject sends the
 * hangup action back to this same service. Hangup sends a local call-state broadcast, then after a
 * delay publishes a hangup packet to the caller over PubNub and stops. The stop action and task
 * removal also stop the service, and onDestroy silences the ringtone created in onCreate.
 */
package com.fenroro.connect.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus
import com.fenroro.connect.R
import com.fenroro.connect.application.MyApplication
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.ui.call.IncomingCallActivity
import com.fenroro.connect.ui.call.VideoChatActivity
import com.fenroro.connect.utils.Constants

class IncomingCallService : Service() {

    /**
     * Set in onCreate, which runs before any onStartCommand, so the play and stop calls below
     * always find it initialized.
     */
    private lateinit var ringtone: Ringtone

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(this, ringtoneUri)
        // The looping setter exists only from API 28. On older versions the ringtone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.isLooping = true
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val callInfo = intent.extras
        Log.d(TAG, "onStartCommand $callInfo - Action ${intent.action}")
        when (intent.action) {
            ACTION_START_FOREGROUND_SERVICE -> {
                if (callInfo == null) {
                    Log.d(TAG, "Call info not found")
                    // With no extras, no notification is posted and the service stops itself 2000
                    // ms later. Handler() uses the main looper that onStartCommand runs on.
                    Handler().postDelayed({
                        stopForeground(true)
                        stopSelf()
                    }, 2000)
                } else {
                    // This may be null. It is still copied into a fresh bundle so that the answer,
                    // reject and full-screen intents all carry just this parcel under the same
                    // key.
                    val incomingCallResponse = callInfo
                        .getParcelable<IncomingCallResponse>("com.fenroro.connect.CALL_RESPONSE")

                    val bundle = Bundle()
                    bundle.putParcelable("com.fenroro.connect.CALL_RESPONSE", incomingCallResponse)

                    val intentAnswer = Intent(this, VideoChatActivity::class.java)
                    intentAnswer.action = Intent.ACTION_MAIN
                    intentAnswer.addCategory(Intent.CATEGORY_LAUNCHER)
                    intentAnswer.putExtras(bundle)
                    intentAnswer.putExtra("is_answered", true)
                    // The separate request codes 6 and 8 keep the answer and reject PendingIntents
                    // distinct. FLAG_UPDATE_CURRENT makes a later call's extras replace those of
                    // an existing match.
                    val pendingIntentAnswer = PendingIntent.getActivity(
                        this,
                        PENDING_ANSWER_REQUEST_CODE,
                        intentAnswer,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )

                    // Reject targets this service again. The hangup branch below handles it.
                    val intentHangup = Intent(this, IncomingCallService::class.java)
                    intentHangup.action = ACTION_HANGUP_FOREGROUND_SERVICE
                    intentHangup.putExtras(bundle)
                    val pendingIntentHangup = PendingIntent.getService(
                        applicationContext,
                        PENDING_REJECT_REQUEST_CODE,
                        intentHangup,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )

                    val intentFullScreen = Intent(this, IncomingCallActivity::class.java)
                    intentFullScreen.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    intentFullScreen.putExtras(bundle)

                    // The builder puts IncomingCallActivity's declared parent activities under it.
                    // getPendingIntent may return null, which is checked before
                    // setFullScreenIntent.
                    val stackBuilder = TaskStackBuilder.create(this)
                    stackBuilder.addNextIntentWithParentStack(intentFullScreen)
                    val pendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

                    val doctorName = incomingCallResponse?.doctorFullName

                    // The notification itself is made silent, so the sound comes only from the
                    // ringtone. The title falls back to "Unknown" when the name is null or empty.
                    val notification = NotificationCompat.Builder(this, MyApplication.INCOMING_NOTIFICATIONS_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(if (doctorName.isNullOrEmpty()) "Unknown" else doctorName)
                        .setContentText("Incoming Video Call...")
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .addAction(R.drawable.ic_call_green_24dp, "Answer", pendingIntentAnswer)
                        .addAction(
                            R.drawable.ic_call_end_red_24dp,
                            "Reject",
                            pendingIntentHangup
                        )
                        .setNotificationSilent()

                    if (pendingIntent != null) notification.setFullScreenIntent(pendingIntent, true)

                    // Every stopForeground(true) call elsewhere removes this notification along
                    // with the foreground state.
                    startForeground(INCOMING_NOTIFICATION_ID, notification.build())

                    ringtone.play()
                }
            }
            // The call-state broadcast goes out before the extras check, so it is sent even when
            // the call info is missing.
            ACTION_HANGUP_FOREGROUND_SERVICE -> {
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent(IncomingCallActivity.ACTION_CALL_STATE))
                if (callInfo == null) {
                    Log.d(TAG, "Call info not found")
                    stopForeground(true)
                    stopSelf()
                } else {

                    val myApplication = applicationContext as MyApplication

                    // The reject publish and the stop run 1000 ms later on the main looper. The
                    // caller's id and user name are passed on as nullable values.
                    Handler().postDelayed({
                        val callResponse =
                            callInfo.getParcelable<IncomingCallResponse>("com.fenroro.connect.CALL_RESPONSE")
                        rejectCall(myApplication.pubNub, callResponse?.callUser, callResponse?.userName)

                        stopForeground(true)
                        stopSelf()
                    }, 1000)
                }
            }
            ACTION_STOP_FOREGROUND_SERVICE -> {
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent(IncomingCallActivity.ACTION_CALL_STATE))
                stopForeground(true)
                stopSelf()
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // killed call is not resumed.
        return START_NOT_STICKY
    }

    /**
     * Publishes a hangup packet on the caller's chat channel, without storing it
     * in the channel history.
     */
    private fun rejectCall(pubNub: PubNub, callUser: String?, userName: String?) {
        Log.d(TAG, "rejectCall - $callUser and $userName")
        val hangupMsg = Constants.generateHangupPacket(userName)
        // The packet goes to the caller's "<callUser>.chat" channel. The callback only logs, and
        // there is no retry on error.
        pubNub.publish()
            .shouldStore(false)
            .channel("$callUser.chat")
            .message(hangupMsg)
            .async(object : PNCallback<PNPublishResult> {
                override fun onResponse(result: PNPublishResult?, status: PNStatus) {
                    Log.d(TAG, "${result?.timetoken} - ${status.isError}")
                }
            })
    }

    /**
     * Removing the app's task ends the call service as well. Through onDestroy, this also stops
     * the ringtone.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ringtone is stopped only here, so every path that calls stopSelf silences it once
        // the service is destroyed.
        ringtone.stop()
    }

    companion object {

        /**
         * These action strings are what callers put on intents to drive the branches of
         * onStartCommand.
         */
        const val ACTION_START_FOREGROUND_SERVICE = "com.fenroro.connect.START_SERVICE"
        const val ACTION_STOP_FOREGROUND_SERVICE = "com.fenroro.connect.STOP_SERVICE"
        const val ACTION_HANGUP_FOREGROUND_SERVICE = "com.fenroro.connect.HANGUP_SERVICE"

        const val TAG = "IncomingCallService"
        private const val PENDING_ANSWER_REQUEST_CODE = 6
        private const val PENDING_REJECT_REQUEST_CODE = 8
        /**
         * This notification id is used for the single foreground call notification.
         */
        private const val INCOMING_NOTIFICATION_ID = 3
    }
}
