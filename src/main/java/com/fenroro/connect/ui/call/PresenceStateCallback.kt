/*
 * Turns PubNub's here-now answer into a list of PubNubUserStatus and hands it to subclasses on the
 * main thread. PubNubManager.getPresenceState passes this callback to hereNow with UUIDs and state
 * included, so each occupant's state can supply its status.
 */
package com.fenroro.connect.ui.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.presence.PNHereNowResult

/**
 * Receives a here-now answer as the list of occupants, on the main thread; a failed request gives an
 * empty list.
 */
abstract class PresenceStateCallback(private val tag: String, private val logEnabled: Boolean) :
    PNCallback<PNHereNowResult> {

    abstract fun onPresenceRetrieved(statusList: List<PubNubUserStatus>)

    override fun onResponse(result: PNHereNowResult?, status: PNStatus) {
        if (logEnabled) Log.d(tag, "hereNow - error: ${status.isError} - $result")
        // Occupants of every returned channel are flattened into one list; a null result, channel
        // map or occupant list adds nothing.
        val statusList = result?.channels?.values.orEmpty().flatMap { channel ->
            channel.occupants.orEmpty().map { occupant ->
                val state = occupant.state?.takeIf { it.isJsonObject }?.asJsonObject
                // status is read only when the state is a JSON object whose status entry is a
                // primitive; otherwise it stays null, so a state with a nested object under status
                // gives null.
                PubNubUserStatus(occupant.uuid, state?.get("status")?.takeIf { it.isJsonPrimitive }?.asString)
            }
        }
        // Posted to the main looper so subclasses can update views whatever thread PubNub answered
        // on.
        Handler(Looper.getMainLooper()).post { onPresenceRetrieved(statusList) }
    }
}
