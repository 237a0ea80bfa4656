/*
 * Checks how the application's PubNub subscription turns a doctor's packets on contact_1.chat into
 * local broadcasts or notifications. Each test signs the seed member in and adds appointment 42 to
 * the API clinic with one doctor message. It subscribes the app to contact_1 and waits until the
 * Doctor client sees the member present. Only then does the doctor publish. Because the
 * application keeps its client between tests, stop unsubscribes and turns dedup off before the
 * Doctor and the servers are stopped.
 */
package com.fenroro.connect.application

import com.fenroro.connect.signInSeedMember
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenroro.connect.ui.call.Doctor
import com.fenroro.connect.ui.call.await
import com.fenroro.stubs.api.ApiServer
import com.fenroro.stubs.pubnub.PubNubServer
import com.fenroro.connect.pubnub.PNSubscribeCallback
import com.google.gson.JsonParser
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * This is a var because the reconnect test stops the server and starts a new one on the same
     * port 18081, which the client keeps using.
     */
    private var pubNubServer = PubNubServer.start(18081)
    private val api = ApiServer.start()
    /**
     * Packets from this Doctor name "doctor_1" as msg_uuid and number.
     */
    private val doctor = Doctor("doctor_1")

    @After
    fun stop() {
        // the PubNub client outlives the test; this test's app stops listening on it
        app.unsubscribeAll()
        // Dedup is switched on by one test only. It is turned off here so the shared client starts
        // the next test without it.
        app.pubNub.configuration.isDedupOnSubscribe = false
        doctor.stop()
        pubNubServer.stop()
        api.stop()
    }

    /** The seed member signs in with appointment 42, where the doctor [says] something, and the app listens; that message's id. */
    private fun listeningToAppointment42(says: String): Int {
        signInSeedMember(app)
        val said = synchronized(api.clinic) {
            api.clinic.appointments += JsonParser.parseString("""{"id":42,"contact_id":1,"doctor_id":1}""").asJsonObject
            // The id of the stored doctor message is what a packet's appointment_message_id points
            // at.
            api.clinic.doctorSays(42, says)["id"].asInt
        }
        app.subscribeChannel("contact_1")
        // Waiting for presence ensures the app is subscribed before the doctor publishes, so a
        // packet is not sent before anyone listens.
        await { doctor.isPresent("contact_1.chat", "contact_1") }
        return said
    }

    /** The doctor's packet telling of the chat message [said] in appointment 42. */
    private fun chat(said: Int) = """"msg_uuid":"doctor_1","appointment_id":"42","appointment_message_id":$said,"doctor_fullname":"Dr. Omar Haddad""""

    private fun say(usermsg: String) = doctor.publish("contact_1.chat", """{"number":"doctor_1","packet":{"usermsg":{$usermsg}}}""")

    @Test
    fun chatPacketsReachTheOpenAppointmentElseANotification() {
        val said = listeningToAppointment42("How are you feeling today?")
        val chat = chat(said)

        val received = mutableListOf<Intent>()
        val screen = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // Both actions end in the appointment id, so a receiver for 42 gets chat and delete
        // broadcasts for that appointment only.
        broadcasts.registerReceiver(screen, IntentFilter("com.fenroro.connect.CHAT_SERVICE.42").apply {
            addAction("com.fenroro.connect.DELETE_CHAT.42")
        })
        // PubNub delivers at least once: a packet may come twice.
        fun broadcast(action: String) = received.firstOrNull { it.action == "com.fenroro.connect.$action.42" }
        say(chat)
        await { broadcast("CHAT_SERVICE") != null }
        assertEquals(said, broadcast("CHAT_SERVICE")!!.getIntExtra("appointment_message_id", 0))
        // A delete packet names the message by delete_message. The broadcast carries the same id
        // back.
        say(""""appointment_id":42,"delete_message":$said""")
        await { broadcast("DELETE_CHAT") != null }
        assertEquals(said, broadcast("DELETE_CHAT")!!.getIntExtra("delete_message", 0))

        broadcasts.unregisterReceiver(screen)
        // With no receiver for appointment 42 registered, the same chat packet becomes
        // notification 42 instead.
        say(chat)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.getNotification(42) != null }
        with(notifications.getNotification(42).extras) {
            assertEquals("Dr. Omar Haddad", getString(Notification.EXTRA_TITLE))
            // The packet carries no message text, only its id. The text checked here is the one
            // stored on the server, so the app fetched it by appointment_message_id.
            assertEquals("How are you feeling today?", getCharSequence(Notification.EXTRA_TEXT)?.toString())
        }
    }

    @Test
    fun aSubscriptionMadeAgainAfterTheConnectionDroppedHandsEachPacketOnOnce() {
        // The SDK may briefly run two subscribe loops when the app sets its presence state on joining,
        // and both hand a packet on; dropping such repeats leaves only the app's own handling to count.
        app.pubNub.configuration.isDedupOnSubscribe = true
        val said = listeningToAppointment42("Your results are ready")
        var dropped = false
        // The listener only records that the connection dropped unexpectedly, which happens once
        // the server below is stopped.
        app.pubNub.addListener(object : PNSubscribeCallback("Test") {
            override fun status(pubnub: PubNub, pnStatus: PNStatus) {
                if (pnStatus.category == PNStatusCategory.PNUnexpectedDisconnectCategory) dropped = true
            }
        })
        // the network goes and comes back, and the app subscribes again as its screens do then
        pubNubServer.stop()
        await { dropped }
        // The new server listens on the port the client already uses, so the client reconnects to
        // it.
        pubNubServer = PubNubServer.start(18081)
        app.subscribeChannel("contact_1")
        await { doctor.isPresent("contact_1.chat", "contact_1") }

        var received = 0
        val screen = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received++ }
        }
        val broadcasts = LocalBroadcastManager.getInstance(app)
        broadcasts.registerReceiver(screen, IntentFilter("com.fenroro.connect.CHAT_SERVICE.42"))
        say(chat(said))
        await { received > 0 }
        // After the first broadcast, the test waits one more second so that a late repeat of the
        // packet would also be counted before the exact count of 1 is checked.
        val end = System.currentTimeMillis() + 1000
        await { System.currentTimeMillis() > end }
        broadcasts.unregisterReceiver(screen)
        assertEquals(1, received)
    }
}
