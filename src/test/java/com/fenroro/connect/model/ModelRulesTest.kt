/*
 * Checks the rules that turn service payloads into display values. They cover appointment dates
 * and status labels, the actions each status allows, notification durations measured against
 * today, chat message chaining with attachment URLs, and CDN prefixes on images. Models are built
 * through Gson from JSON using the service's snake_case keys. Derived fields stay unset until
 * calculateDateTime, calculateDuration, validateMetadata, applyMetadata, makeChain or updateValue
 * has run. serviceFormat is the service's timestamp pattern in English.
 */
package com.fenroro.connect.model

import com.fenroro.connect.R
import com.fenroro.connect.model.doctor.DoctorResponse
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.model.notification.NotificationResponse
import com.fenroro.connect.model.user.UserDetail
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    private val gson = Gson()
    private val serviceFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

    /**
     * status and updatedAt go in as JSON strings when given and as JSON null otherwise, so a null
     * status reaches the model as null.
     */
    private fun appointment(status: String?, updatedAt: String? = null) = gson.fromJson(
        """{"id":12,"appointment_date":"2021-03-05","appointment_time":"14:30:00",
           "booked_on":"2021-03-01 09:05:00","appointment_status":${status?.let { "\"$it\"" }},
           "updated_at":${updatedAt?.let { "\"$it\"" }},"doctor":{"last_name":"Smith"}}""",
        AppointmentDetail::class.java
    )

    /**
     * One extra minute is taken off, so the time lies just past the given whole number of days.
     * For example, 6 gives 6 days and 1 minute ago.
     */
    private fun daysAgo(days: Int) = serviceFormat.format(Date(System.currentTimeMillis() - days * 86_400_000L - 60_000L))

    @Test
    fun appointmentDatesAndStatusLabels() {
        val detail = appointment(AppointmentDetail.STATUS_CONFIRMED)
        detail.calculateDateTime()
        // "2021-03-05" with "14:30:00" becomes the weekday, the long date and a 12-hour time.
        // booked_on feeds createdOn in a day-first form.
        assertEquals("Friday March 5, 2021 02:30 PM", detail.appointmentDateTime)
        assertEquals("01 March 2021 09:05 AM", detail.createdOn)
        assertEquals(listOf("05", "Mar", "2021", "Fri"), listOf(detail.day, detail.month, detail.year, detail.week))
        assertEquals("Confirmed", detail.apptStatus)
        assertEquals(R.drawable.ic_check_circle_outline_24px, detail.apptStatusIcon)

        val unknown = appointment("archived")
        // A time that does not parse is put after the date exactly as written.
        unknown.appointmentTime = "2pm"
        unknown.calculateDateTime()
        assertEquals("Friday March 5, 2021 2pm", unknown.appointmentDateTime)
        // A status that matches none of the known constants reads as N/A with icon 0.
        assertEquals("N/A", unknown.apptStatus)
        assertEquals(0, unknown.apptStatusIcon)
        // The doctor's last name followed by the appointment id 12.
        assertEquals("Smith12", unknown.getUserName())
    }

    @Test
    fun appointmentActionsFollowStatus() {
        assertTrue(appointment(AppointmentDetail.STATUS_PENDING).isCancelable())
        assertFalse(appointment(AppointmentDetail.STATUS_CONFIRMED).isCancelable())
        assertTrue(appointment(AppointmentDetail.STATUS_CONFIRMED).isEditable())
        assertFalse(appointment(AppointmentDetail.STATUS_LIVE).isEditable())
        assertFalse(appointment(null).isEditable())

        // A completed appointment last updated 6 days and a minute ago still takes feedback, but
        // one 7 days and a minute ago does not. Feedback is also refused when updated_at does not
        // parse or the status is not complete.
        assertTrue(appointment(AppointmentDetail.STATUS_COMPLETE, daysAgo(6)).getCanShareFeedback())
        assertFalse(appointment(AppointmentDetail.STATUS_COMPLETE, daysAgo(7)).getCanShareFeedback())
        assertFalse(appointment(AppointmentDetail.STATUS_COMPLETE, "not a date").getCanShareFeedback())
        assertFalse(appointment(AppointmentDetail.STATUS_CONFIRMED, daysAgo(1)).getCanShareFeedback())
    }

    @Test
    fun notificationDurationDependsOnTheDay() {
        // The positional arguments end with the creation time, here set to now.
        val today = NotificationResponse.Data(1, 1, 1, "t", "m", serviceFormat.format(Date()))
        today.calculateDuration()
        // For a notification created today, the duration is just its time.
        assertEquals(today.createdTime, today.duration)

        val older = NotificationResponse.Data(2, 1, 2, "t", "m", "2020-01-02 08:00:00")
        older.calculateDuration()
        assertEquals("02 Jan 2020", older.createdDate)
        assertEquals("08:00 AM", older.createdTime)
        // For an earlier day, the duration is day and short month, without the year.
        assertEquals("02 Jan", older.duration)
    }

    @Test
    fun chatMessagesGroupByDayAndSender() {
        // The attachment is a relative path. validateMetadata joins it to the CDN base given as
        // the second Metadata argument and keeps its last segment as the file name.
        fun message(from: String, at: String) = gson.fromJson(
            """{"from":"$from","created_at":"$at","attachment":"files/a/report.pdf"}""", ApptMessage::class.java
        ).apply { validateMetadata(Metadata(null, "https://cdn.test/", null, null, null)) }

        val first = message("doc", "2021-03-05 10:00:00")
        assertEquals("https://cdn.test/files/a/report.pdf", first.attachment)
        assertEquals("report.pdf", first.fileName)
        // The next message is from the same sender on the same day, so this one is not a tail and
        // shows no date header. todayDate is true because the message falls on the day passed in.
        first.makeChain("05 Mar 2021", message("doc", "2021-03-05 10:01:00"))
        assertTrue(first.todayDate)
        assertFalse(first.showDateSection)
        assertFalse(first.tail)

        val last = message("me", "2021-03-04 10:00:00")
        // With no next message this one is a tail. It falls on 04 Mar, not the day passed in, so
        // it shows its date section.
        last.makeChain("05 Mar 2021", null)
        assertTrue(last.showDateSection)
        assertTrue(last.tail)
    }

    @Test
    fun imagesJoinTheCdn() {
        val user = UserDetail(id = 1, contactImage = "/contacts/1.png")
        // The base ends with a slash and the path starts with one, yet the result has a single
        // slash, so the join removes the duplicate. The currency comes from the fifth Metadata
        // argument.
        user.applyMetadata(Metadata(true, "https://cdn.test/media/", null, null, "AED"))
        assertEquals("https://cdn.test/media/contacts/1.png", user.contactImage)
        assertEquals("AED", user.currency)

        val doctor = gson.fromJson("""{"first_name":"Ann","image":"d.png","specialities":[{"name":"Eyes"},{"name":"Ears"}]}""",
            DoctorResponse.Data::class.java)
        // Here neither side has a slash, and the join adds one.
        doctor.updateValue(Metadata(null, "https://cdn.test", null, null, null))
        assertEquals("https://cdn.test/d.png", doctor.image)
        // With no last name, fullName still ends in the separating space.
        assertEquals("Ann ", doctor.fullName)
        assertEquals("Eyes, Ears", doctor.concatSpeciality)
        // With no metadata, the image is cleared rather than left as it was.
        doctor.updateValue(null)
        assertNull(doctor.image)
    }
}
