/*
 * Drives an incoming call through the app against a local PubNub stub. The app subscribes the
 * contact to its standby channel, and a stub doctor publishes a ring packet there. The app then
 * starts IncomingCallService with the parsed call, and the test runs that service by hand through
 * Robolectric. Two paths are checked. In the first, the patient rejects and the service sends a
 * hang-up packet back to the doctor. In the second, the doctor publishes a hangup and the app
 * starts the service with the stop action. started() drains Robolectric's queue of started
 * services until it finds the wanted action.
 */
package com.fenroro.connect.service

import com.fenroro.connect.giveDeviceAnId
import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import com.fenroro.connect.application.MyApplication
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.preferences.SharedPreferenceManager
import com.fenroro.connect.ui.call.Doctor
import com.fenroro.connect.ui.call.await
import com.fenroro.stubs.pubnub.PubNubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class IncomingCallServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * The stub listens on a fixed port and is stopped after each test, together with the doctor
     * client.
     */
    private val server = PubNubServer.start(18081)
    private val doctor = Doctor("doctor_1", "doctor_1.chat")

    @After
    fun stop() {
        doctor.stop()
        server.stop()
    }

    /** The next start of the service with [action]; PubNub delivers at least once, so a packet may start it twice. */
    private fun started(action: String): Intent {
        var intent: Intent? = null
        // Each poll pops one queued start, and starts carrying any other action are discarded
        // while waiting.
        await { shadowOf(app).nextStartedService?.takeIf { it.action == action }?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun callOnStandbyRingsUntilRejectedOrHungUp() {
        giveDeviceAnId(app)
        SharedPreferenceManager.getInstance(app).pnUsername = "contact_1"
        // ShadowMediaPlayer plays only data sources it has media info for, so the default ringtone
        // is registered before the service rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo())
        app.subscribeChannel("contact_1")
        // The standby channel is the contact's name plus "-stdby". Waiting until the doctor sees
        // the contact there keeps the first ring from being published before the subscription is
        // live.
        await { doctor.isPresent("contact_1-stdby", "contact_1") }
        val ring = """{"call_user":"doctor_1","call_time":1700000000,"appointment_id":42,"doctor_fullname":"Dr. Omar Haddad"}"""
        // From here on, ActivityManager reports IncomingCallService as running.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, IncomingCallService::class.java)
        }))

        // The patient rejects: the doctor hears a hang-up on its chat channel.
        doctor.publish("contact_1-stdby", ring)
        val start = started(IncomingCallService.ACTION_START_FOREGROUND_SERVICE)
        // The ring's four fields plus the subscribed contact make up the call response parcelled
        // into the start intent.
        assertEquals(IncomingCallResponse("doctor_1", 1700000000, 42, "Dr. Omar Haddad", "contact_1"),
            start.getParcelableExtra("com.fenroro.connect.CALL_RESPONSE"))
        // Runs the service through create and onStartCommand with start id 1.
        val rejected = Robolectric.buildService(IncomingCallService::class.java, start).create().startCommand(0, 1)
        // The foreground notification is titled with the caller's full name from the packet.
        assertEquals("Dr. Omar Haddad", shadowOf(rejected.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Same extras, now with the hang-up action, delivered as start id 2.
        rejected.withIntent(Intent(start).setAction(IncomingCallService.ACTION_HANGUP_FOREGROUND_SERVICE)).startCommand(0, 2)
        // Waits for the message on the doctor's chat channel that carries a packet.
        val hangup = doctor.received { it.has("packet") }
        assertEquals("contact_1", hangup["number"].asString)
        assertTrue(hangup["packet"].asJsonObject["hangup"].asBoolean)
        assertTrue(shadowOf(rejected.get()).isStoppedBySelf)

        // The doctor gives up: the ringing service is told to stop.
        doctor.publish("contact_1-stdby", ring)
        // A second ring starts a fresh service instance.
        val ringing = Robolectric.buildService(IncomingCallService::class.java, started(IncomingCallService.ACTION_START_FOREGROUND_SERVICE)).create().startCommand(0, 1)
        doctor.publish("contact_1-stdby", """{"hangup":true}""")
        // The doctor's hangup makes the app start the service with the stop action, and that
        // intent is replayed into the running instance.
        ringing.withIntent(started(IncomingCallService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2)
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf)
    }
}
