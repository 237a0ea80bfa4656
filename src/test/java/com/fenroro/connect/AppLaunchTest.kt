/*
 * Launches the app from a cold start and checks which activity the screen settles on. Each test
 * starts the API server before launching and stops it in finally, so a failed assertion still
 * frees it for the next test.
 */
package com.fenroro.connect

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.fenroro.connect.ui.login.LoginActivityV2
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.stubs.api.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @Test
    fun firstRunEndsOnTheClinicsLoginScreen() {
        val api = ApiServer.start()
        try {
            val host = AppHost().launch()
            val login = host.settle()
            assertTrue(login is LoginActivityV2)
            assertEquals(Color.parseColor("#0B6E8A"), (login.window.decorView.background as ColorDrawable).color)
            assertTrue(host.texts().contains("Your family's health, close to home"))
        } finally {
            api.stop()
        }
    }

    @Test
    fun signedInMemberLandsOnTheHomeScreen() {
        val api = ApiServer.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The member is stored before the launch, so the launcher's own start finds a session
            // and goes past login to HomeActivity.
            signInSeedMember(app)

            val host = AppHost().launch()
            assertTrue(host.settle() is HomeActivity)
            assertTrue(host.texts().containsAll(listOf("What's new", "Services", "Dental")))
        } finally {
            api.stop()
        }
    }
}
