/*
 * Logs the result and status of a PubNub hang-up publish under the VideoChatActivity tag, and
 * takes no other action.
 */
package com.fenroro.connect.ui.call

import android.util.Log
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.models.consumer.PNPublishResult
import com.pubnub.api.models.consumer.PNStatus

object HangUpResultCallback : PNCallback<PNPublishResult> {
    override fun onResponse(result: PNPublishResult?, status: PNStatus) {
        Log.d("VideoChatActivity", "Hangup Result - $result and $status")
    }
}
