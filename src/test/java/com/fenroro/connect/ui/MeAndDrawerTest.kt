/*
 * Robolectric tests of the member's own area and of the drawer's screens, all against an API
 * server started per test and stopped after it. Each test starts from the signed-in home that
 * `signIn` sets up, moves through screens with `host.front` and `host.settle()`, and checks both
 * the texts shown and what `api.clinic` recorded. Covered are the Me tab with its points balance
 * and history, profile editing with validation, a country dialog, a cropped gallery photo and
 * permission handling, the clinic's About page, whose contact and social links must leave the app
 * as intents collected in `host.outside`, the app's About page, and the feedback form.
 */
package com.fenroro.connect.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import com.fenroro.connect.AppHost
import com.fenroro.connect.R
import com.fenroro.connect.custom.FormEditText
import com.fenroro.connect.dialog
import com.fenroro.connect.signedInHome
import com.fenroro.connect.tap
import com.fenroro.connect.tapInTheDrawer
import com.fenroro.connect.texts
import com.fenroro.connect.ui.about.AboutActivity
import com.fenroro.connect.ui.call.await
import com.fenroro.connect.ui.clinic.AboutClinicActivity
import com.fenroro.connect.ui.feedback.FeedbackActivity
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.ui.profile.CropActivity
import com.fenroro.connect.ui.profile.EditProfileActivity
import com.fenroro.stubs.api.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeAndDrawerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the API server is started here; none of these screens needs the PubNub server.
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
    fun meShowsTheMemberThePointsBalanceAndThePointsHistory() {
        openMe()
        // the seed's points: 7.50 + 9.00 + 15.00 + 12.50 earned, 20.00 redeemed
        assertTrue(host.texts().containsAll(listOf("Sara Khalil", "AED 24.00", app.getString(R.string.user_menu_my_questions),
            app.getString(R.string.user_menu_points))))
        host.front!!.window.decorView.tap(app.getString(R.string.user_menu_points))
        host.settle()
        // the newest first, under the history's heading
        val history = host.texts().dropWhile { it != app.getString(R.string.title_point_transaction) }
        // After the heading is dropped, the text at index 1 is skipped and the next two are kept:
        // for [heading, A, B, C] this gives [A, B, C], then [A, C]. The newest entry must
        // therefore be the redemption of 20.0.
        assertEquals(listOf(app.getString(R.string.points_redeemed), "-20.0"), history.drop(1).filterIndexed { i, _ -> i != 1 }.take(2))
    }

    @Test
    fun editProfileRefusesAnEmptyNameThenSavesTheChangesAPhotoAndANationality() {
        openMe()
        host.front!!.findViewById<View>(R.id.btn_edit_profile).performClick()
        val edit = host.settle() as EditProfileActivity
        val firstName = edit.findViewById<FormEditText>(R.id.edit_first_name)
        firstName.setText("")
        edit.findViewById<View>(R.id.btn_save).performClick()
        // Saving with an empty first name must stop at the field's error, before anything is sent.
        assertEquals(app.getString(R.string.err_first_name_empty), firstName.error)

        firstName.setText("Sarah")
        edit.findViewById<FormEditText>(R.id.edit_mobile_number).setText("0509876543")
        // The country field's action button opens the list dialog tagged "master-dialog".
        edit.findViewById<FormEditText>(R.id.edit_country).findViewById<View>(R.id.btn_action).performClick()
        // The dialog's options are loaded from the API, so this waits until the option appears
        // before tapping it.
        await { edit.supportFragmentManager.findFragmentByTag("master-dialog")?.view?.texts()?.contains("Egypt") == true }
        edit.supportFragmentManager.findFragmentByTag("master-dialog")!!.requireView().tap("Egypt")

        // a photo from the gallery, cropped on the way
        edit.findViewById<View>(R.id.img_camera).performClick()
        dialog(app.getString(R.string.label_gallery)).tap(app.getString(R.string.label_gallery))
        // the system asks the user, who allows what the manifest declares for this SDK
        val asked = shadowOf(edit).lastRequestedPermission
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // Every permission the screen asks for must be declared in the manifest, or the system
        // could never grant it.
        assertTrue(asked.requestedPermissions.all { it in declared })
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        host.settle()
        // `single` fails if the grant started no gallery pick or more than one.
        val gallery = host.outside.single { it.action == Intent.ACTION_PICK }
        val photo = File(app.cacheDir, "beach.png")
        // An 800 by 600 PNG, so the size checked at the end shows that the cropped image was
        // uploaded rather than the original.
        photo.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val crop = host.settle() as CropActivity
        crop.findViewById<View>(R.id.btn_crop).performClick()
        // Cropping must return to the same edit screen, which then holds the photo until the save
        // below.
        assertTrue(host.settle() is EditProfileActivity)

        edit.findViewById<View>(R.id.btn_save).performClick()
        // Saving shows a confirmation dialog, and the app goes back to the home screen only once
        // it is dismissed.
        dialog(app.getString(R.string.ok)).tap(app.getString(R.string.ok))
        assertTrue(host.settle() is HomeActivity)
        assertTrue("Sarah Khalil" in host.texts())
        // `single()` also checks that the save updated the existing member rather than adding a
        // second one.
        val member = synchronized(api.clinic) { api.clinic.members.single() }
        assertEquals("0509876543", member["mobile_number"].asString)
        // The chosen country reaches the API as a numeric `nationality_id` rather than as its
        // name.
        assertEquals(3, member["nationality_id"].asInt)
        val sent = synchronized(api.clinic) { api.clinic.files[member["contact_image"].asString]!!.second }
        val image = BitmapFactory.decodeByteArray(sent, 0, sent.size)
        // The 800 by 600 source must arrive at the square size the crop produces.
        assertEquals(400 to 400, image.width to image.height)
    }

    @Test
    fun aboutTheClinicStartsItsContactsAndSocialPagesAndAboutTheAppShowsItsVersion() {
        host.front!!.tapInTheDrawer(app.getString(R.string.item_about_dmc))
        val about = host.settle() as AboutClinicActivity
        // a device with a dialler, a mail app and a browser
        for (intent in listOf(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+97142345678")),
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:care@palmgrove-clinic.example")))) {
            // Only the dial and mail intents get a resolving activity; the web links must leave
            // the app whether or not a handler is registered.
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.example.other"; name = "Other" }
            })
        }
        about.window.decorView.tap("+97142345678")
        about.window.decorView.tap("care@palmgrove-clinic.example")
        about.window.decorView.tap("https://www.palmgrove-clinic.example")
        about.findViewById<View>(R.id.img_ic_fb).performClick()
        about.findViewById<View>(R.id.img_ic_insta).performClick()
        about.findViewById<View>(R.id.img_ic_twitter).performClick()
        host.settle()
        // All six taps must leave the app in this order; the mail entry's data is null because it
        // arrives wrapped in another intent.
        assertEquals(listOf("tel:+97142345678", null, "https://www.palmgrove-clinic.example", "https://www.facebook.com/palmgroveclinic",
            "https://www.instagram.com/palmgroveclinic", "https://twitter.com/palmgroveclinic"), host.outside.map { it.data?.toString() })
        // The wrapping intent carries the mail intent in `EXTRA_INTENT`, and that inner intent
        // holds the `mailto:` address.
        assertEquals(Uri.parse("mailto:care@palmgrove-clinic.example"),
            host.outside[1].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)

        // Going back from the clinic page must return to the home screen, whose drawer the next
        // step uses.
        about.onBackPressed()
        host.settle()
        host.front!!.tapInTheDrawer(app.getString(R.string.item_about_the_app))
        assertTrue(host.settle() is AboutActivity)
        assertTrue("Version 1.0.6" in host.texts())
    }

    @Test
    fun appFeedbackRefusesAnEmptyMessageThenIsSent() {
        host.front!!.tapInTheDrawer(app.getString(R.string.item_feedback))
        val feedback = host.settle() as FeedbackActivity
        feedback.findViewById<View>(R.id.btn_send).performClick()
        // The error is checked against this literal text, not against a string resource.
        assertEquals("Enter message", feedback.findViewById<FormEditText>(R.id.edit_message).error)

        feedback.findViewById<View>(R.id.rb_suggestion).performClick()
        feedback.findViewById<FormEditText>(R.id.edit_message).setText("Please add evening slots on Fridays")
        feedback.findViewById<View>(R.id.btn_send).performClick()
        dialog(app.getString(R.string.ok)).tap(app.getString(R.string.ok))
        assertTrue(host.settle() is HomeActivity)
        val sent = synchronized(api.clinic) { api.clinic.feedback.single() }
        // The selected radio button reaches the API as the `type` "Suggestion", stored together
        // with the message text.
        assertEquals("Suggestion" to "Please add evening slots on Fridays", sent["type"].asString to sent["message"].asString)
    }

    private fun openMe() {
        host.front!!.findViewById<View>(R.id.navigation_me).performClick()
        host.settle()
    }
}
