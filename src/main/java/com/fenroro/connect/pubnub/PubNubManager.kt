package com.fenroro.connect.pubnub

import android.content.Context
import android.util.Log
import com.fenroro.connect.BuildConfig
import com.fenroro.connect.preferences.SharedPreferenceManager
import com.fenroro.connect.ui.call.PresenceStateCallback
import com.fenroro.connect.utils.SingletonHolder
import com.google.gson.JsonObject
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.PNStatus
import org.json.JSONObject

/**
 * The app's one PubNub client. Its uuid is the member's PubNub name once signed in, which is how
 * the doctor's side finds the patient in presence lists.
 */
class PubNubManager private constructor(context: Context) {

    companion object : SingletonHolder<PubNubManager, Context>(::PubNubManager) {
        private const val TAG = "PubNubManager"
    }

    /**
     * The application context, so the singleton never holds an activity.
     */
    private val preferences = SharedPreferenceManager.getInstance(context.applicationContext)

    private val client = PubNub(PNConfiguration().apply {
        subscribeKey = BuildConfig.PUBNUB_SUBSCRIBE_KEY
        publishKey = BuildConfig.PUBNUB_PUBLISH_KEY
        origin = BuildConfig.PUBNUB_ORIGIN
        // Matches the scheme-less origin in BuildConfig; messages travel unencrypted.
        isSecure = false
    })

    /**
     * The uuid is set on every access, so a name saved after sign-in applies from the next call.
     * Until then the configuration's own uuid stays.
     */
    val pubNub: PubNub
        get() = client.also { pubNub -> preferences.pnUsername?.let { pubNub.configuration.uuid = it } }

    private fun <T> logged(operation: String) = PNCallback<T> { result, status: PNStatus ->
        Log.d(TAG, "$operation - error: ${status.isError} - $result")
    }

    fun publishMessage(channel: String, msg: JSONObject) {
        // shouldStore(false): the message is delivered live only and kept in no history.
        pubNub.publish().channel(channel).message(msg).shouldStore(false).async(logged("publish"))
    }

    fun setPresenceState(channel: String, state: JsonObject) {
        pubNub.setPresenceState().channels(listOf(channel)).state(state).async(logged("setPresenceState"))
    }

    /**
     * Who is on the channel, with their state.
     */
    fun getPresenceState(channel: String, callback: PresenceStateCallback) {
        // includeState is what lets PresenceStateCallback read each occupant's "status".
        pubNub.hereNow().channels(listOf(channel)).includeUUIDs(true).includeState(true).async(callback)
    }

    fun disconnect(channel: String) = disconnect(listOf(channel))

    fun disconnect(channels: List<String>) {
        pubNub.unsubscribe().channels(channels).execute()
    }

    /**
     * Sends pushes of the member's call and chat channels to this device's FCM token, after
     * dropping those of a replaced token.
     */
    fun sendRegistrationToPubNub(pnUsername: String?, fcmToken: String, oldToken: String = "") {
        // With no name nothing changes, not even the removal for oldToken.
        if (pnUsername.isNullOrEmpty()) return
        // The empty default means there is no previous token to drop.
        if (oldToken.isNotEmpty()) {
            pubNub.removeAllPushNotificationsFromDeviceWithPushToken().pushType(PNPushType.FCM)
                .deviceId(oldToken).async(logged("removePush"))
        }
        // For the name p7 this registers "p7-stdby" and "p7.chat".
        pubNub.addPushNotificationsOnChannels().pushType(PNPushType.FCM)
            .channels(listOf("$pnUsername-stdby", "$pnUsername.chat"))
            .deviceId(fcmToken).async(logged("addPush"))
    }
}
