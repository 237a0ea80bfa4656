/*
 * Logs each PubNub subscribe event it overrides with Log.d under the tag given by tagName,
 * covering signals, status changes, users, message actions, presence, memberships, messages and
 * spaces. The class is abstract, so it is used through a subclass, which can override any of these
 * methods to act on the event; a method left alone still writes its debug line.
 */
package com.fenroro.connect.pubnub

import android.util.Log
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult

/**
 * Pubnub subscribe Callback
 *
 */
abstract class PNSubscribeCallback(val tagName: String) : SubscribeCallback() {
    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        Log.d(tagName, "pnSignalResult - ${pnSignalResult.channel} - ${pnSignalResult.message}")
    }

    /**
     * Status lines carry only the operation and category, not the error details of the status.
     */
    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        Log.d(tagName, "pnStatus - ${pnStatus.operation} - ${pnStatus.category}")
    }

    override fun user(pubnub: PubNub, pnUserResult: PNUserResult) {
        Log.d(tagName, "pnUserResult - ${pnUserResult.user} - ${pnUserResult.channel}")
    }

    override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        Log.d(
            tagName,
            "pnMessageActionResult - ${pnMessageActionResult.messageAction}  - ${pnMessageActionResult.channel} - ${pnMessageActionResult.publisher} - ${pnMessageActionResult.subscription} - ${pnMessageActionResult.event}"
        )
    }

    /**
     * Presence lines include the event, the attached state and the channel occupancy count.
     */
    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        Log.d(
            tagName,
            "pnPresenceEventResult - ${pnPresenceEventResult.channel}  - ${pnPresenceEventResult.event} - ${pnPresenceEventResult.state} - ${pnPresenceEventResult.occupancy}"
        )
    }

    override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        Log.d(tagName, "pnMembershipResult - ${pnMembershipResult.data} - ${pnMembershipResult.channel}")
    }

    /**
     * The message payload itself is written to the log, along with channel, publisher and
     * subscription.
     */
    override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        Log.d(
            tagName,
            "pnMessageResult - ${pnMessageResult.channel} - ${pnMessageResult.publisher} - ${pnMessageResult.subscription} - ${pnMessageResult.message}"
        )
    }

    override fun space(pubnub: PubNub, pnSpaceResult: PNSpaceResult) {
        Log.d(
            tagName,
            "pnSpaceResult - ${pnSpaceResult.space}  - ${pnSpaceResult.channel} - ${pnSpaceResult.publisher} - ${pnSpaceResult.subscription} - ${pnSpaceResult.event}"
        )
    }
}
