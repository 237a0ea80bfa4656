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
import com.google.gson.JsonParser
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
    private val pubNubServer = PubNubServer.start(18081)
    private val api = ApiServer.start()
    private val doctor = Doctor("doctor_1")

    @After
    fun stop() {
        doctor.stop()
        pubNubServer.stop()
        api.stop()
    }

    @Test
    fun chatPacketsReachTheOpenAppointmentElseANotification() {
        signInSeedMember(app)
        val said = synchronized(api.clinic) {
            api.clinic.appointments += JsonParser.parseString("""{"id":42,"contact_id":1,"doctor_id":1}""").asJsonObject
            api.clinic.doctorSays(42, "How are you feeling today?")["id"].asInt
        }
        app.subscribeChannel("contact_1")
        await { doctor.isPresent("contact_1.chat", "contact_1") }
        val chat = """"msg_uuid":"doctor_1","appointment_id":"42","appointment_message_id":$said,"doctor_fullname":"Dr. Omar Haddad""""
        fun say(usermsg: String) = doctor.publish("contact_1.chat", """{"number":"doctor_1","packet":{"usermsg":{$usermsg}}}""")

        val received = mutableListOf<Intent>()
        val screen = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }
        val broadcasts = LocalBroadcastManager.getInstance(app)
        broadcasts.registerReceiver(screen, IntentFilter("com.fenroro.connect.CHAT_SERVICE.42").apply {
            addAction("com.fenroro.connect.DELETE_CHAT.42")
        })
        // PubNub delivers at least once: a packet may come twice.
        fun broadcast(action: String) = received.firstOrNull { it.action == "com.fenroro.connect.$action.42" }
        say(chat)
        await { broadcast("CHAT_SERVICE") != null }
        assertEquals(said, broadcast("CHAT_SERVICE")!!.getIntExtra("appointment_message_id", 0))
        say(""""appointment_id":42,"delete_message":$said""")
        await { broadcast("DELETE_CHAT") != null }
        assertEquals(said, broadcast("DELETE_CHAT")!!.getIntExtra("delete_message", 0))

        broadcasts.unregisterReceiver(screen)
        say(chat)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.getNotification(42) != null }
        with(notifications.getNotification(42).extras) {
            assertEquals("Dr. Omar Haddad", getString(Notification.EXTRA_TITLE))
            assertEquals("How are you feeling today?", getCharSequence(Notification.EXTRA_TEXT)?.toString())
        }
    }
}
