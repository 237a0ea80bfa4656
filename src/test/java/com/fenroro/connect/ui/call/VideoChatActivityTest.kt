/*
 * An end-to-end Robolectric test of the video call screen against local PubNub and API servers,
 * with a `Doctor` client acting as the remote side. The test fetches the app config, signs in,
 * seeds a live appointment, grants camera and microphone, and starts the screen with an
 * incoming-call extra. The screen asks for the WebRTC service to be started; because the service
 * is declared unbindable, the test creates the service from the recorded start intent and connects
 * it to the screen by hand. Then the doctor answers the offer, the screen's timer must run, a chat
 * message must be both stored by the API and published to the doctor, and a hangup that asks for
 * feedback must lead to the rating being saved.
 */
package com.fenroro.connect.ui.call

import com.fenroro.connect.giveDeviceAnId
import com.fenroro.connect.signInSeedMember
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.fenroro.connect.R
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.ui.call.service.WebRtcService
import com.fenroro.stubs.api.ApiServer
import com.fenroro.stubs.pubnub.PubNubServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoChatActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pubNubServer = PubNubServer.start(18081)
    private val api = ApiServer.start()
    /**
     * Field initializers run in order, so the PubNub server is up before this doctor subscribes to
     * its call and chat channels and waits for presence on both.
     */
    private val doctor = Doctor("doctor_1", "doctor_1", "doctor_1.chat")

    @After
    fun stop() {
        doctor.stop()
        pubNubServer.stop()
        api.stop()
    }

    @Test
    fun screenStartsTheCallWithTheOnlineDoctorShowsItsTimeAnnouncesSentMessagesAndSendsAskedFeedback() {
        giveDeviceAnId(app)
        val repository = DataRepository.getInstance(DataManager.getInstance(app))
        var configured = false
        repository.getRemoteAppConfig().subscribe { configured = true }
        // Sign-in waits for the remote app config to be fetched first.
        await { configured }
        signInSeedMember(app)
        synchronized(api.clinic) {
            // Appointment 42 is the one the call response below names, so the screen can store
            // messages and the rating against it.
            api.clinic.appointments += JsonParser.parseString("""{"id":42,"contact_id":1,"doctor_id":1,"appointment_status":"live"}""").asJsonObject
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The system's part: the service is created and started before the screen is connected to it,
        // and unbinding reports no disconnection.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, WebRtcService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)

        // "contact_1" is the patient's channel, the one the doctor publishes its answer and hangup
        // to later.
        val call = IncomingCallResponse("doctor_1", null, 42, "Dr. Omar Haddad", "contact_1")
        val screen = Robolectric.buildActivity(VideoChatActivity::class.java,
            Intent(app, VideoChatActivity::class.java).putExtra("com.fenroro.connect.CALL_RESPONSE", call)).setup().get()
        var start: Intent? = null
        // `nextStartedService` removes each entry it returns, so this polls until the entry for
        // `WebRtcService` has been taken and kept.
        await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == WebRtcService::class.java.name }?.also { start = it } != null }
        assertEquals(WebRtcService.ACTION_START_FOREGROUND_SERVICE, start!!.action)
        assertEquals(call, start!!.getParcelableExtra("com.fenroro.connect.CALL_RESPONSE"))
        // The service is built from the same start intent the screen sent, so it receives the call
        // response extra.
        val service = Robolectric.buildService(WebRtcService::class.java, start).create().startCommand(0, 1).get()
        // Robolectric does not complete this binding, so the test hands the service's binder to
        // the screen's connection itself.
        screen.serviceConnection.onServiceConnected(ComponentName(app, WebRtcService::class.java), service.onBind(start!!))
        assertEquals(app.getString(R.string.label_live), screen.findViewById<TextView>(R.id.text_call_user_status).text)
        assertTrue(screen.findViewById<View>(R.id.btn_hangup).isEnabled)
        // The offer must be published from the patient's contact id, which is the channel the
        // doctor answers on.
        assertEquals("contact_1", doctor.received { it["packet"].asJsonObject.has("sdp") }["number"].asString)
        // Once the doctor answers, the screen counts the call's time.
        doctor.answer("contact_1")
        // Matches a running timer such as "00:03": two digits, a colon, then two digits.
        await { Regex("\\d\\d:\\d\\d").matches(screen.findViewById<TextView>(R.id.text_call_status).text) }

        screen.findViewById<EditText>(R.id.chat_input).setText("I feel better, thank you")
        screen.findViewById<View>(R.id.fab_send).performClick()
        val usermsg = doctor.received { it["packet"].asJsonObject.has("usermsg") }["packet"].asJsonObject["usermsg"].asJsonObject
        val sent = synchronized(api.clinic) { api.clinic.chat.single() }
        assertEquals("I feel better, thank you", sent["message"].asString)
        // The message published to the doctor refers to the id the API gave the stored chat entry.
        assertEquals(sent["id"].asInt, usermsg["appointment_message_id"].asInt)
        assertEquals(42, usermsg["appointment_id"].asInt)
        // The sent message must also appear once in the screen's chat list.
        assertEquals(1, screen.mChatAdapter.itemCount)

        // The doctor ends the call asking for feedback: the patient's rating is sent.
        doctor.publish("contact_1", """{"number":"doctor_1","packet":{"hangup":true,"request_patient_feedback":true}}""")
        await { screen.supportFragmentManager.findFragmentByTag("feedback-dialog")?.view != null }
        val feedback = screen.supportFragmentManager.findFragmentByTag("feedback-dialog")!!.requireView()
        feedback.findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        feedback.findViewById<View>(R.id.btn_submit).performClick()
        // The rating of 4 stars must reach the API as the string "4" on the appointment.
        await { synchronized(api.clinic) { api.clinic.appointments.single()["rating"]?.asString == "4" } }
    }
}
