/*
 * Robolectric tests of a signed-in member's consultations: the appointment room's chat, the
 * conversation transcript opened from an appointment row, and the DMC appointments tab. Field
 * initializers start a local PubNub server and an API server for each test, `@Before` signs in and
 * keeps the `AppHost`, and `@After` stops both servers. Each test seeds data on `api.clinic` under
 * its lock, drives the screens through `host`, and checks what is drawn and what the API stored.
 * The helper `allow` answers the screen's most recent permission request as granted, and
 * `openAppointments` switches to the appointments tab.
 */
package com.fenroro.connect.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.AppHost
import com.fenroro.connect.R
import com.fenroro.connect.clinicBooks
import com.fenroro.connect.popup
import com.fenroro.connect.shown
import com.fenroro.connect.signedInHome
import com.fenroro.connect.tap
import com.fenroro.connect.texts
import com.fenroro.connect.ui.call.VideoChatActivity
import com.fenroro.connect.ui.call.await
import com.fenroro.connect.ui.main.appointment.chat.ChatHistoryActivity
import com.fenroro.stubs.api.ApiServer
import com.fenroro.stubs.pubnub.PubNubServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class ConsultationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started before `signIn` runs, so the PubNub traffic the room sends during the test has a
     * server to reach.
     */
    private val pubNubServer = PubNubServer.start(18081)
    private val api = ApiServer.start()
    private lateinit var host: AppHost

    @Before
    fun signIn() {
        host = signedInHome(app)
    }

    @After
    fun stop() {
        pubNubServer.stop()
        api.stop()
    }

    @Test
    fun roomChatWithTheDoctorOfflineShowsEarlierMessagesAndSendsATextAndAnAttachment() {
        // Seeds appointment 7, confirmed and three days ahead, so the appointments tab lists
        // exactly one row for the `single()` below.
        api.clinicBooks(7, LocalDate.now().plusDays(3), "confirmed")
        // The API server's threads read `clinic` while the test writes it, so each access to it
        // here is made under its lock.
        synchronized(api.clinic) { api.clinic.doctorSays(7, "Please send your latest x-ray") }
        openAppointments()
        // `single()` fails the test if the list draws no appointment container or more than one.
        host.front!!.window.decorView.shown<View> { it.id == R.id.appt_container }.single().performClick()
        // `settle` returns the activity now in front; the cast fails the test if tapping the row
        // opened some other screen.
        val room = host.settle() as VideoChatActivity
        // the doctor is not on the call channel when the user allows the camera and microphone
        allow(room)
        host.settle()
        val chat = room.findViewById<RecyclerView>(R.id.rv_chat)
        // A `TextView` counts as drawn only once layout has given it a width, and `startsWith`
        // lets a row carry more text after the message.
        fun View.draws(text: String) = shown<TextView> { it.width > 0 && it.text.startsWith(text) }.isNotEmpty()
        await { chat.draws("Please send your latest x-ray") }

        room.findViewById<EditText>(R.id.chat_input).setText("Sending it now")
        room.findViewById<View>(R.id.fab_send).performClick()
        await { chat.draws("Sending it now") }
        // The sent text must also reach the API as the newest stored chat entry, not just appear
        // on screen.
        assertEquals("Sending it now", synchronized(api.clinic) { api.clinic.chat.last()["message"].asString })

        val xray = File(app.filesDir, "x-ray.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        room.findViewById<View>(R.id.fab_attachment).performClick()
        // Choosing an attachment asks for a permission first, which has to be granted before the
        // picker is started.
        allow(room)
        // Answers the picker the room started with `RESULT_OK` and the file's URI, as if the user
        // had picked the x-ray.
        shadowOf(room).receiveResult(shadowOf(room).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(xray)))
        await { room.findViewById<View>(R.id.attachment_container).draws("x-ray.png") }
        room.findViewById<View>(R.id.fab_send).performClick()
        await { chat.draws("x-ray.png") }
        val sent = synchronized(api.clinic) { api.clinic.chat.last() }
        // The last stored message names its upload in `attachment`, and the bytes stored under
        // that key must be the three written to the file.
        assertArrayEquals(byteArrayOf(1, 2, 3), synchronized(api.clinic) { api.clinic.files[sent["attachment"].asString]!!.second })
    }

    @Test
    fun transcriptFromTheRowMenuShowsTheAppointmentsMessagesInTheClinicsColour() {
        api.clinicBooks(7, LocalDate.now().plusDays(3), "confirmed")
        synchronized(api.clinic) {
            // the patient wrote first, so the patient's row carries the date
            val hourAgo = LocalDateTime.now().minusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            api.clinic.chat += JsonParser.parseString("""{"id":90,"appointment_id":7,"contact_id":1,"doctor_id":3,"from":"patient",
                "attachment":null,"message":"The filling came loose again","created_at":"$hourAgo","updated_at":"$hourAgo"}""").asJsonObject
            api.clinic.doctorSays(7, "Come in tomorrow morning")
        }
        openAppointments()
        // Opens the row's overflow menu; `single()` again relies on appointment 7 being the only
        // row.
        host.front!!.window.decorView.shown<View> { it.id == R.id.img_option }.single().performClick()
        popup().tap("View Conversation")
        val transcript = host.settle() as ChatHistoryActivity
        val messages = transcript.findViewById<RecyclerView>(R.id.rv_messages)
        fun shows(text: String) = messages.texts().any { it.startsWith(text) }
        // The failure message lists every text the list shows, so a mismatch shows what was drawn
        // instead.
        assertTrue(messages.texts().toString(), shows("The filling came loose again") && shows("Come in tomorrow morning"))
        assertEquals("Rami Saleh", transcript.findViewById<Toolbar>(R.id.toolbar).title)
        // the patient's messages are in the clinic's primary colour, as the date over them shows
        val mine = messages.shown<View> { it.parent === messages && it.texts().any { t -> t.startsWith("The filling") } }.single()
        val date = mine.findViewById<TextView>(R.id.text_section_title).background as GradientDrawable
        // Masking with `0xFFFFFF` compares only the RGB parts, so an alpha the drawable may carry
        // does not fail the check.
        assertEquals(Color.parseColor("#0B6E8A") and 0xFFFFFF, date.color!!.defaultColor and 0xFFFFFF)

        // turned, the screen shows each message once
        val turned = host.rotate().findViewById<RecyclerView>(R.id.rv_messages)
        // Two messages were seeded, so any count above two after rotating means the list was
        // loaded again on top of the first load.
        assertEquals(2, turned.adapter!!.itemCount)
    }

    @Test
    fun dmcTabListsTheMembersDmcAppointments() {
        host.front!!.findViewById<View>(R.id.navigation_me).performClick()
        host.settle()
        host.front!!.window.decorView.tap(app.getString(R.string.title_my_appointments))
        host.settle()
        // The failure message lists every shown text; the three expected ones come from the API's
        // seed.
        assertTrue(host.texts().toString(), host.texts().containsAll(listOf("Dr. Omar Haddad", "General Consultation", "Status: Completed")))
    }

    /** The user allows what [screen] asked for last. */
    private fun allow(screen: Activity) {
        // The request may come after asynchronous work, so this waits until one has been recorded.
        await { shadowOf(screen).lastRequestedPermission != null }
        val asked = shadowOf(screen).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An all-zero `IntArray` reports each permission as granted, since `PERMISSION_GRANTED` is
        // 0.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
    }

    private fun openAppointments() {
        host.front!!.findViewById<View>(R.id.navigation_appointments).performClick()
        // `settle` lets the tab switch finish before callers search the new screen.
        host.settle()
    }
}
