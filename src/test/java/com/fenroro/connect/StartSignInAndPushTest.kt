/*
 * Drives the app end to end, as a user would, against an API server and a PubNub server. JUnit
 * builds a new instance for each test, so each test gets its own pair of servers, and stop shuts
 * both down after it. Tests act through AppHost and the shared tap, dialog and drawer helpers.
 * They then check the activity in front, its texts, and the clinic state on the server. The server
 * may change that state from its own threads, so it is always read under a lock on api.clinic.
 * freshInstall runs before each test so the result does not depend on which test ran earlier.
 */
package com.fenroro.connect

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.pubnub.PubNubManager
import com.fenroro.connect.service.MyMessagingService
import com.fenroro.connect.ui.OfflineActivity
import com.fenroro.connect.ui.call.await
import com.fenroro.connect.ui.login.LoginActivityV2
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.ui.main.me.ViewReplyActivity
import com.fenroro.connect.ui.notification.NotificationActivity
import com.fenroro.connect.ui.notification.detail.NotificationDetailActivity
import com.fenroro.stubs.api.ApiServer
import com.fenroro.stubs.api.ClinicApi
import com.fenroro.stubs.pubnub.PubNubServer
import com.google.android.gms.auth.api.signin.GoogleSignInActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.pubnub.api.enums.PNPushType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartSignInAndPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = ApiServer.start()
    /**
     * The port is the text after the first colon of BuildConfig.PUBNUB_ORIGIN, so an origin ending
     * in ":18081" starts the server on 18081.
     */
    private val pubNub = PubNubServer.start(BuildConfig.PUBNUB_ORIGIN.substringAfter(':').toInt())

    /**
     * The app's singletons outlive a test in this class: each starts as a fresh install, no one signed in, and no
     * screen of an earlier test listening for pushes.
     */
    @Before
    fun freshInstall() = with(DataManager.getInstance(app).sharedPreferenceManager) {
        // Clearing the stored session makes every launch start on the login screen unless the test
        // signs in first.
        logOut()
        // This flag is reset so that HomeActivity registers the device again;
        // homeRegistersTheDeviceWithTheApiAndPubNub waits for that registration.
        isNotificationRegistered = false
        // The static mInstance field is set to null by reflection. The next getInstance then
        // builds a new manager, and receivers left by earlier screens go with the old one.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() {
        // This runs even when the test fails. The PubNub server stops before the API server.
        pubNub.stop()
        api.stop()
    }

    @Test
    fun anInactiveClinicShowsTheOfflineScreen() {
        // With the clinic's app status at 0, the launch settles on OfflineActivity instead of
        // login.
        api.clinic.setAppStatus(0)
        assertTrue(AppHost().launch().settle() is OfflineActivity)
    }

    @Test
    fun googleRefusesAnEmptyEmailThenSignsInStoresTheMemberAndMakesTheBookingShortcut() {
        val host = AppHost().launch()
        // The Google button opens GoogleSignInActivity, a form whose fields the test fills in
        // itself.
        host.settle().findViewById<View>(R.id.btn_google).performClick()
        val chooser = host.settle() as GoogleSignInActivity
        // This destructures the first two shown EditTexts in layout order, name then email. Any
        // further fields are ignored, and fewer than two throws.
        val (name, email) = chooser.window.decorView.shown<EditText>()
        name.setText("Omar Haddad")
        // OK with the email left blank sets the field's error and leaves the chooser in front, as
        // the next two asserts check.
        chooser.window.decorView.tap(app.getString(android.R.string.ok))
        assertEquals("Enter an email", email.error)
        assertTrue(host.settle() is GoogleSignInActivity)

        email.setText("omar.haddad@mail.example")
        chooser.window.decorView.tap(app.getString(android.R.string.ok))
        assertTrue(host.settle() is HomeActivity)
        // members.last() is the member this sign-in created on the server, holding the email typed
        // into the form.
        assertEquals("omar.haddad@mail.example", synchronized(api.clinic) { api.clinic.members.last()["email"].asString })
        assertEquals("Omar Haddad", host.front!!.findViewById<TextView>(R.id.text_user_name).text.toString().trim())
        // After sign-in, the dynamic shortcuts hold exactly one entry, the booking shortcut.
        assertEquals(listOf("Book Appointment"), app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.map { it.shortLabel })
    }

    @Test
    fun facebookWithoutTheEmailIsRefusedWithTheAppsMessageThenSignsIn() {
        val host = AppHost().launch()
        val login = host.settle()
        // This fills the Facebook dialog's shown EditTexts in order with first name, last name and
        // email. zip stops at the shorter list, so extra fields stay empty.
        fun logIn(email: String) {
            login.findViewById<View>(R.id.btn_fb).performClick()
            val form = dialog("Log in with Facebook")
            form.shown<EditText>().zip(listOf("Lina", "Saeed", email)).forEach { (field, text) -> field.setText(text) }
            form.tap(app.getString(android.R.string.ok))
        }
        logIn("")
        // The refusal dialog's button uses the app's R.string.ok, not the framework's
        // android.R.string.ok used in the form.
        dialog("We would need access to your Facebook email to login").tap(app.getString(R.string.ok))
        assertTrue(host.settle() is LoginActivityV2)

        logIn("lina.saeed@mail.example")
        assertTrue(host.settle() is HomeActivity)
        val member = synchronized(api.clinic) { api.clinic.members.last() }
        assertEquals(listOf("Facebook", "lina.saeed@mail.example"), listOf(member["source"].asString, member["email"].asString))
    }

    @Test
    fun signOutFromTheDrawerEndsOnTheLoginScreen() {
        val host = signedInHome(app)
        // tapInTheDrawer opens the drawer without animation, then taps the sign-out item by its
        // text.
        host.front!!.tapInTheDrawer(app.getString(R.string.item_sign_out))
        assertTrue(host.settle() is LoginActivityV2)
        // A second, fresh launch also ends on login, which shows that sign-out cleared the stored
        // session and not just the screen.
        assertTrue(AppHost().launch().settle() is LoginActivityV2)
    }

    @Test
    fun aSessionTheApiNoLongerAcceptsEndsOnLoginWithItsMessage() {
        val host = signedInHome(app)
        // With no tokens on the server, the member's stored token is refused. The Me tab's request
        // then sends the app to login.
        synchronized(api.clinic) { api.clinic.tokens.clear() }
        host.front!!.findViewById<View>(R.id.navigation_me).performClick()
        assertTrue(host.settle() is LoginActivityV2)
        // dialog waits until a dialog shows this exact message.
        dialog("Session expired. Please login again.")
    }

    @Test
    fun changeLanguageShowsArabicRightToLeftAndKeepsItAfterARestart() {
        val host = signedInHome(app)
        host.front!!.tapInTheDrawer(app.getString(R.string.language))
        // settle waits for the screen that the language change leaves in front before the texts
        // are read.
        host.settle()
        fun assertArabic(host: AppHost) {
            assertTrue(host.texts().toString(), "الرئيسية" in host.texts()) // Home
            assertEquals(View.LAYOUT_DIRECTION_RTL, host.front!!.window.decorView.layoutDirection)
        }
        assertArabic(host)
        // A new AppHost launch checks that the chosen language was stored, not only applied to the
        // running activities.
        val restarted = AppHost().launch()
        assertTrue(restarted.settle() is HomeActivity)
        assertArabic(restarted)
    }

    @Test
    fun homeRegistersTheDeviceWithTheApiAndPubNub() {
        signedInHome(app)
        // Registration happens in the background after home opens, so the test polls the server's
        // device list. single() then requires exactly one device.
        await { synchronized(api.clinic) { api.clinic.devices.isNotEmpty() } }
        val token = synchronized(api.clinic) { api.clinic.devices.single()["fcm_token"].asString }
        // This asks the PubNub server which channels have FCM push enabled for the device's token.
        val audit = { PubNubManager.getInstance(app).pubNub.auditPushChannelProvisions().pushType(PNPushType.FCM).deviceId(token).sync()!!.channels }
        await { audit().isNotEmpty() }
        // The channels are sorted so the server's reply order does not matter. Both channels are
        // named after the seed member's contact id 1.
        assertEquals(listOf("contact_1-stdby", "contact_1.chat"), audit().sorted())
    }

    @Test
    fun aNotificationPushOpensTheNotificationOverTheInbox() {
        signInSeedMember(app)
        // The nav_to and id extras are passed to the launch intent, as a tapped push would pass
        // them. "Notification" with id 2 opens that item's detail.
        val host = AppHost().launch("nav_to" to "Notification", "id" to "2")
        assertTrue(host.settle() is NotificationDetailActivity)
        assertTrue(host.texts().toString(), "Flu vaccines are here" in host.texts())

        // Back leads to NotificationActivity, so the detail was opened on top of the inbox rather
        // than alone.
        host.front!!.onBackPressed()
        assertTrue(host.settle() is NotificationActivity)
        assertTrue(host.texts().containsAll(listOf("Welcome to Palm Grove", "Flu vaccines are here", "Eid opening hours")))
        host.front!!.window.decorView.tap("Eid opening hours")
        assertTrue(host.settle() is NotificationDetailActivity)
        assertTrue("Eid opening hours" in host.texts())
    }

    @Test
    fun aQuestionPushOpensTheReply() {
        signInSeedMember(app)
        // Question 5 and its reply are added under the clinic lock before the launch, so the reply
        // screen finds both when it loads.
        synchronized(api.clinic) {
            val stamp = ClinicApi.now()
            api.clinic.messages += JsonParser.parseString("""{"id":5,"contact_id":1,"message_type":"Question","message":"Do you take walk-ins?",
                "status":"Submitted","message_sent_date":"$stamp","created_at":"$stamp","updated_at":"$stamp"}""").asJsonObject
            api.clinic.reply(5, "Yes, from 10:00.")
        }
        val host = AppHost().launch("nav_to" to "Question", "id" to "5")
        assertTrue(host.settle() is ViewReplyActivity)
        assertTrue(host.texts().containsAll(listOf("Do you take walk-ins?", "Yes, from 10:00.")))
    }

    @Test
    fun anAppointmentPushOpensTheAppointments() {
        signInSeedMember(app)
        // An appointment push settles on HomeActivity, and assertAppointmentsShow then checks that
        // it shows the appointments.
        val host = AppHost().launch("nav_to" to "Appointment", "id" to "7")
        assertTrue(host.settle() is HomeActivity)
        assertAppointmentsShow(host)
    }

    @Test
    fun pushesWhileTheAppRunsAreEachNotifiedAndAnAppointmentsTapOpensTheAppointments() {
        val host = signedInHome(app)
        // The messaging service is built directly, and onMessageReceived is called as FCM would
        // call it with each push's data.
        val messaging = Robolectric.buildService(MyMessagingService::class.java).create().get()
        fun push(route: String, id: String, title: String) = messaging.onMessageReceived(RemoteMessage.Builder("clinic")
            .addData("nav_to", route).addData("id", id).addData("title", title).build())
        push("Question", "5", "Your question has a reply")
        push("Notification", "2", "Flu vaccines are here")
        push("Notification", "3", "Eid opening hours")
        push("Appointment", "7", "Appointment confirmed")
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Four pushes give four notifications. The two Notification pushes, with ids 2 and 3, did
        // not replace each other.
        assertEquals(4, shown.size)
        // each notification opens its own item
        fun titled(title: String) = shown.single { it.extras.getString(Notification.EXTRA_TITLE) == title }
        // Each notification's content intent was last saved with notification_id taken from its
        // push's id. A missing extra would read as 0 and fail.
        assertEquals(listOf(2, 3), listOf("Flu vaccines are here", "Eid opening hours")
            .map { shadowOf(titled(it).contentIntent).savedIntents.last().getIntExtra("notification_id", 0) })
        // Sending the content intent stands for the user tapping the appointment notification.
        titled("Appointment confirmed").contentIntent.send()
        assertTrue(host.settle() is HomeActivity)
        assertAppointmentsShow(host)
    }

    /**
     * This checks that the My appointments title and the Upcoming label both show. It passes the
     * screen's texts as the failure message.
     */
    private fun assertAppointmentsShow(host: AppHost) =
        assertTrue(host.texts().toString(), host.texts().containsAll(listOf(app.getString(R.string.title_my_appointments), app.getString(R.string.label_upcoming))))
}
