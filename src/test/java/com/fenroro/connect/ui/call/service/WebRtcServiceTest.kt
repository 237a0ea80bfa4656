/*
 * Runs one call end to end under Robolectric. A PubNubServer on port 18081 carries messages
 * between the WebRtcService, signed in as contact_1, and a Doctor peer named doctor_1. The service
 * is started with an IncomingCallResponse, and its offer is read from what the doctor received.
 * The doctor's answer must bring the connection to CONNECTED, and a hangup packet must reach the
 * listener as one disconnectedByUser(true). After each test the doctor is stopped first, then the
 * server.
 */
package com.fenroro.connect.ui.call.service

import com.fenroro.connect.giveDeviceAnId
import android.os.Bundle
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.preferences.SharedPreferenceManager
import com.fenroro.connect.ui.call.Doctor
import com.fenroro.connect.ui.call.await
import com.fenroro.stubs.pubnub.PubNubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebRtcServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PubNubServer.start(18081)
    private lateinit var doctor: Doctor

    @After
    fun stop() {
        doctor.stop()
        server.stop()
    }

    @Test
    fun offerReachesTheDoctorAndItsAnswerAndCandidateConnectTheCallUntilItHangsUp() {
        giveDeviceAnId(app)
        SharedPreferenceManager.getInstance(app).pnUsername = "contact_1"
        doctor = Doctor("doctor_1", "doctor_1")
        val call = IncomingCallResponse("doctor_1", null, 42, "Dr. Omar Haddad", "contact_1")
        WebRtcService.startService(app, Bundle().apply { putParcelable("com.fenroro.connect.CALL_RESPONSE", call) })
        // Under Robolectric, startService only queues the intent; building the service from
        // nextStartedService then runs onCreate and onStartCommand with the call bundle.
        val service = Robolectric.buildService(WebRtcService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val ended = mutableListOf<Boolean>()
        service.attachServiceActionsListener(object : WebRtcServiceListener {
            override fun peerConnectionStateChange(connectionState: PeerConnectionState) {}
            override fun disconnectedByUser(feedbackRequested: Boolean) { ended += feedbackRequested }
            // Any critical service error is rethrown here instead of being ignored.
            override fun criticalWebRTCServiceException(throwable: Throwable) = throw throwable
            override fun callDuration(duration: String) {}
        })

        val offer = doctor.received { it["packet"].asJsonObject.has("sdp") }
        assertEquals("contact_1", offer["number"].asString)
        assertEquals("contact_1", offer["id"].asString)
        assertEquals("offer", offer["packet"].asJsonObject["type"].asString)

        doctor.answer("contact_1")
        await { service.connectionState() == PeerConnectionState.CONNECTED }

        doctor.publish("contact_1", """{"number":"doctor_1","packet":{"hangup":true,"request_patient_feedback":true}}""")
        // listOf(true) requires exactly one disconnect, carrying the feedback flag set in the
        // hangup packet.
        await { ended == listOf(true) }
    }
}
