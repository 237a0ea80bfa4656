/*
 * UI tests of the appointment and question flows. Each test signs in to the home screen against a
 * stub API server and reads or changes the server's clinic state under its lock. They book from a
 * speciality page, edit and rotate a booking, end the session, split upcoming from previous,
 * cancel, leave feedback, and ask a question that is answered server-side and then archived. After
 * each action, host.settle() gives the front activity, which is cast to the screen expected next.
 * await polls a condition, and the imported helpers find shown views and dialogs by their text.
 */
package com.fenroro.connect.ui

import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.AppHost
import com.fenroro.connect.R
import com.fenroro.connect.clinicBooks
import com.fenroro.connect.custom.FormEditText
import com.fenroro.connect.dialog
import com.fenroro.connect.popup
import com.fenroro.connect.shown
import com.fenroro.connect.signedInHome
import com.fenroro.connect.tap
import com.fenroro.connect.texts
import com.fenroro.connect.ui.call.await
import com.fenroro.connect.ui.form.AppointmentFormActivity
import com.fenroro.connect.ui.form.QuestionFormActivity
import com.fenroro.connect.ui.login.LoginActivityV2
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.ui.main.me.ViewReplyActivity
import com.fenroro.connect.ui.speciality.detail.SpecialityDetailActivity
import com.fenroro.stubs.api.ApiServer
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AppointmentsAndQuestionsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh stub server for each test instance, stopped after each test.
     */
    private val api = ApiServer.start()
    private lateinit var host: AppHost

    @Before
    fun signIn() {
        host = signedInHome(app)
    }

    @After
    fun stop() = api.stop()

    @Test
    fun bookFromASpecialityRefusesAnEmptyFieldThenSendsTheRequest() {
        val sections = host.front!!.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolls to the last home section so the speciality rows are bound and can be tapped.
        sections.scrollToPosition(sections.adapter!!.itemCount - 1)
        await { "Dentistry" in host.texts() }
        host.front!!.window.decorView.tap("Dentistry")
        val detail = host.settle() as SpecialityDetailActivity
        detail.findViewById<View>(R.id.item_appointment).performClick()
        val form = host.settle() as AppointmentFormActivity
        val mobile = form.findViewById<FormEditText>(R.id.edit_mobile_number)
        // The mobile number arrives pre-filled, so it is cleared to trigger the empty-field check.
        mobile.setText("")
        form.findViewById<View>(R.id.btn_request).performClick()
        // The refused request leaves its reason as the field's error text.
        assertEquals(app.getString(R.string.err_mobile_num_empty), mobile.error)

        mobile.setText("0501234567")
        // Each picker opens a dialog tagged master-dialog. Its options appear later, so the helper
        // waits until the wanted choice is listed before tapping it.
        fun pick(field: Int, choice: String) {
            form.findViewById<FormEditText>(field).findViewById<View>(R.id.btn_action).performClick()
            await { form.supportFragmentManager.findFragmentByTag("master-dialog")?.view?.texts()?.contains(choice) == true }
            form.supportFragmentManager.findFragmentByTag("master-dialog")!!.requireView().tap(choice)
        }
        pick(R.id.edit_speciality, "Dentistry")
        pick(R.id.edit_doctor, "Hana Aziz")

        // The 5th of next month always lies in the future.
        val day = LocalDate.now().plusMonths(1).withDayOfMonth(5)
        form.findViewById<FormEditText>(R.id.edit_appointment_date).findViewById<View>(R.id.btn_action).performClick()
        await { form.supportFragmentManager.findFragmentByTag("DatePicker")?.view != null }
        val picker = form.supportFragmentManager.findFragmentByTag("DatePicker") as DatePickerDialog
        // The picker's months are zero-based, hence monthValue - 1.
        picker.onDayOfMonthSelected(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.requireView().findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        form.findViewById<FormEditText>(R.id.edit_appointment_time).findViewById<View>(R.id.btn_action).performClick()
        popup().tap(app.getString(R.string.title_evening))
        form.findViewById<FormEditText>(R.id.edit_reason).setText("Tooth ache")
        form.findViewById<View>(R.id.btn_request).performClick()

        // The request reaches the server off the main thread, so the test waits until it is
        // recorded.
        await { synchronized(api.clinic) { api.clinic.appointments.isNotEmpty() } }
        val sent = synchronized(api.clinic) { api.clinic.appointments.single() }
        // The month is sent without zero-padding, so the 5th of March goes as year-3-5.
        assertEquals("${day.year}-${day.monthValue}-5", sent["appointment_date"].asString)
        assertEquals("Evening", sent["appointment_time"].asString)
        assertEquals("0501234567", sent["mobile_number"].asString)
        // These are the ids of the chosen speciality and doctor in the stub's data.
        assertEquals(3, sent["speciality_id"].asInt)
        assertEquals(6, sent["doctor_id"].asInt)
        assertEquals("Tooth ache", sent["reason_for_appoinment"].asString)

        // Dismissing the success dialog returns to the speciality page that opened the form.
        dialog(app.getString(R.string.ok)).tap(app.getString(R.string.ok))
        assertTrue(host.settle() is SpecialityDetailActivity)
        host.front!!.onBackPressed()
        val home = host.settle() as HomeActivity
        home.findViewById<View>(R.id.navigation_appointments).performClick()
        host.settle()
        // The shown texts serve as the failure message. The new booking appears under Upcoming
        // with the status Requested.
        assertTrue(host.texts().toString(), host.texts().containsAll(listOf(app.getString(R.string.label_upcoming), "Hana Aziz", "Dentistry", "Requested")))
    }

    @Test
    fun editOpensTheFormFilledAndSavesTheChanges() {
        // Stores appointment 7, three days ahead and confirmed.
        api.clinicBooks(7, LocalDate.now().plusDays(3), "confirmed")
        val form = openMenuOf("7").let { popup().tap(app.getString(R.string.label_edit_appt)); host.settle() as AppointmentFormActivity }
        fun field(id: Int) = form.findViewById<FormEditText>(id).text
        // Every field is filled from the stored appointment.
        assertEquals(listOf("0501234567", "Dentistry", "Rami Saleh", "Morning", "Clinic", "Loose filling"),
            listOf(R.id.edit_mobile_number, R.id.edit_speciality, R.id.edit_doctor, R.id.edit_appointment_time, R.id.edit_appointment_type, R.id.edit_reason).map(::field))

        form.findViewById<FormEditText>(R.id.edit_appointment_time).findViewById<View>(R.id.btn_action).performClick()
        popup().tap(app.getString(R.string.title_afternoon))
        form.findViewById<FormEditText>(R.id.edit_reason).setText("Loose filling, upper left")
        form.findViewById<View>(R.id.btn_request).performClick()

        // Waiting for the success dialog makes sure the save has reached the server before its
        // record is read.
        val done = dialog(app.getString(R.string.ok))
        val saved = synchronized(api.clinic) { api.clinic.appointments.single() }
        assertEquals("Afternoon", saved["appointment_time"].asString)
        assertEquals("Loose filling, upper left", saved["reason_for_appoinment"].asString)
        // a changed time needs the clinic's confirmation again
        assertEquals("requested", saved["appointment_status"].asString)
        done.tap(app.getString(R.string.ok))
        host.settle()
        // Back on the list, the row shows the renewed Requested status.
        assertTrue(host.texts().contains("Requested"))
    }

    @Test
    fun aTurnedFormKeepsWhatWasTypedAndAnEndedSessionClosesItOntoLogin() {
        api.clinicBooks(7, LocalDate.now().plusDays(3), "confirmed")
        openMenuOf("7")
        popup().tap(app.getString(R.string.label_edit_appt))
        (host.settle() as AppointmentFormActivity).findViewById<FormEditText>(R.id.edit_reason).setText("Loose filling, upper left")
        // Rotation recreates the form, and the typed reason survives it.
        val turned = host.rotate() as AppointmentFormActivity
        assertEquals("Loose filling, upper left", turned.findViewById<FormEditText>(R.id.edit_reason).text)

        // With the server's tokens gone, the next request is refused as unauthorised.
        synchronized(api.clinic) { api.clinic.tokens.clear() }
        turned.findViewById<View>(R.id.btn_request).performClick()
        // The refusal sends the app to login and finishes the form.
        assertTrue(host.settle() is LoginActivityV2)
        assertTrue(turned.isFinishing)
    }

    @Test
    fun myAppointmentsSplitsUpcomingFromPrevious() {
        api.clinicBooks(7, LocalDate.now().minusDays(2), "complete")
        api.clinicBooks(8, LocalDate.now(), "confirmed")
        api.clinicBooks(9, LocalDate.now().plusDays(10), "requested")
        openAppointments()
        // Today's confirmed booking counts as upcoming along with the future one. The refs are
        // sorted, so row order is not checked.
        assertEquals(listOf("8", "9"), page(0).shown<TextView> { it.id == R.id.text_appt_ref }.map { it.text.toString() }.sorted())
        host.front!!.window.decorView.tap(app.getString(R.string.label_previous))
        host.settle()
        // Only the booking completed two days ago appears on the previous page.
        assertEquals(listOf("7"), page(1).shown<TextView> { it.id == R.id.text_appt_ref }.map { it.text.toString() })
    }

    @Test
    fun detailsCancelAndFeedbackFromTheRowMenu() {
        api.clinicBooks(7, LocalDate.now().plusDays(4), "confirmed")
        api.clinicBooks(8, LocalDate.now().plusDays(3), "requested")
        api.clinicBooks(9, LocalDate.now().minusDays(1), "complete")

        openMenuOf("8")
        popup().tap(app.getString(R.string.label_view_details))
        // The details dialog is found by the doctor's name it shows.
        val details = dialog("Rami Saleh")
        assertTrue(details.texts().containsAll(listOf("8", "Dentistry")))
        details.findViewById<View>(R.id.img_close).performClick()

        // the newest row goes first: the rows below it move up
        openMenuOf("8")
        popup().tap(app.getString(R.string.label_cancel_appt))
        dialog(app.getString(R.string.yes)).tap(app.getString(R.string.yes))
        // appointments[1] is booking 8, the second one stored, and the app marks it cancelled by
        // user.
        await { synchronized(api.clinic) { api.clinic.appointments[1]["appointment_status"].asString == "cancelled by user" } }
        host.settle()
        // The cancelled booking 8 is listed above booking 7.
        assertEquals(listOf("Cancelled by me", "Confirmed"), page(0).shown<TextView> { it.id == R.id.text_appt_status }.map { it.text.toString() })

        host.front!!.window.decorView.tap(app.getString(R.string.label_previous))
        host.settle()
        // The one completed booking is the only row with a menu on the previous page.
        page(1).shown<View> { it.id == R.id.img_option }.single().performClick()
        popup().tap("Share Feedback")
        val feedback = host.front!! as FragmentActivity
        await { feedback.supportFragmentManager.findFragmentByTag("feedback-dialog")?.view != null }
        val sheet = feedback.supportFragmentManager.findFragmentByTag("feedback-dialog")!!.requireView()
        sheet.findViewById<RatingBar>(R.id.rating_bar).rating = 5f
        sheet.findViewById<FormEditText>(R.id.edit_message).setText("Painless, thank you")
        sheet.findViewById<View>(R.id.btn_submit).performClick()
        // The rating is stored as the string "5", and the comments are checked once it appears.
        await { synchronized(api.clinic) { api.clinic.appointments[2]["rating"]?.takeUnless { it.isJsonNull }?.asString == "5" } }
        assertEquals("Painless, thank you", synchronized(api.clinic) { api.clinic.appointments[2]["comments"].asString })
    }

    @Test
    fun askAQuestionReadTheReplyAndArchiveIt() {
        host.front!!.findViewById<View>(R.id.navigation_me).performClick()
        host.settle()
        host.front!!.findViewById<View>(R.id.fab_message).performClick()
        val form = host.settle() as QuestionFormActivity
        val message = form.findViewById<FormEditText>(R.id.edit_message)
        form.findViewById<View>(R.id.btn_submit).performClick()
        // An empty message is refused with an error on the field.
        assertEquals(app.getString(R.string.err_enter_message), message.error)

        message.setText("Do you take walk-ins on Fridays?")
        form.findViewById<View>(R.id.btn_submit).performClick()
        dialog(app.getString(R.string.ok)).tap(app.getString(R.string.ok))
        val asked = synchronized(api.clinic) { api.clinic.messages.single() }
        assertEquals("Question", asked["message_type"].asString)
        assertEquals("Do you take walk-ins on Fridays?", asked["message"].asString)
        // The stub records a reply to the question as the clinic would.
        api.clinic.reply(asked["id"].asInt, "Yes, from 10:00.")
        host.settle()

        // Me lists the questions as it opens
        host.front!!.findViewById<View>(R.id.navigation_home).performClick()
        host.settle()
        host.front!!.findViewById<View>(R.id.navigation_me).performClick()
        host.settle()
        assertTrue(app.getString(R.string.view_reply) in host.texts())
        // Tapping the question opens its reply screen.
        host.front!!.window.decorView.tap("Do you take walk-ins on Fridays?")
        val reply = host.settle() as ViewReplyActivity
        assertTrue("Yes, from 10:00." in host.texts())

        reply.findViewById<View>(R.id.btn_archived).performClick()
        dialog("Confirm").tap("Confirm")
        // Archiving returns to home and marks the message Archived on the server. Me then shows
        // its empty-questions text and no longer lists the question.
        assertTrue(host.settle() is HomeActivity)
        assertEquals("Archived", synchronized(api.clinic) { api.clinic.messages.single()["status"].asString })
        assertTrue(app.getString(R.string.msg_question_empty) in host.texts())
        assertFalse("Do you take walk-ins on Fridays?" in host.texts())
    }

    private fun openAppointments() {
        host.front!!.findViewById<View>(R.id.navigation_appointments).performClick()
        host.settle()
    }

    /** The page of the appointments pager at [index]. */
    private fun page(index: Int): View {
        val pager = host.front!!.findViewById<ViewPager>(R.id.view_pager)
        // For a pager page that already exists, instantiateItem returns its existing fragment,
        // whose view holds the rows.
        return (pager.adapter!!.instantiateItem(pager, index) as Fragment).requireView()
    }

    /** Opens the row menu of the appointment with reference [ref] on the upcoming page. */
    private fun openMenuOf(ref: String) {
        // Opens the appointments tab only when the home screen is not already showing it.
        if (host.front !is HomeActivity || "Upcoming" !in host.texts()) openAppointments()
        // Takes the row whose shown ref text equals ref exactly. single() fails when no row or
        // several rows match.
        val row = page(0).shown<View> { it.id == R.id.appt_container && it.shown<TextView> { t -> t.text.toString() == ref && t.id == R.id.text_appt_ref }.isNotEmpty() }.single()
        row.findViewById<View>(R.id.img_option).performClick()
    }
}
