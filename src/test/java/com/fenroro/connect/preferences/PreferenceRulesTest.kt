/*
 * Checks the rules of the two preference stores. A user counts as logged in only once a social
 * login mode is set, and logOut clears it. A missing token, user id or messaging token throws
 * ApiServiceException with a status code, and empty or zero values are refused on write. The
 * colours and flags start at fixed defaults. SharedPreferenceManager holds the session, while
 * AppPrefManager holds device state such as isAppConfigured.
 */
package com.fenroro.connect.preferences

import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.master.LoggedInMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceRulesTest {
    private val preferences = SharedPreferenceManager.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun loggedInOnlyThroughASocialMode() {
        assertFalse(preferences.isUserLoggedIn)
        // Setting a mode alone is enough for isUserLoggedIn to be true.
        preferences.setUserLoggedInMode(LoggedInMode.FB)
        assertTrue(preferences.isUserLoggedIn)
        assertEquals(LoggedInMode.FB.type, preferences.getUserLoggedInMode())
        preferences.logOut()
        assertFalse(preferences.isUserLoggedIn)
    }

    @Test
    fun missingSessionValuesReadAsUnauthorised() {
        // A missing token throws an exception that reports itself as unauthorised.
        val noToken = assertThrows(ApiServiceException::class.java) { preferences.token }
        assertTrue(noToken.isUnAuthorized)
        // A missing user id fails with status 401, and a missing messaging token fails with status
        // 4.
        assertEquals(401, assertThrows(ApiServiceException::class.java) { preferences.userId }.statusCode)
        assertEquals(4, assertThrows(ApiServiceException::class.java) { preferences.fcmToken }.statusCode)
        // The setters throw on an empty token or a zero id instead of storing them.
        assertThrows(Exception::class.java) { preferences.token = "" }
        assertThrows(Exception::class.java) { preferences.userId = 0 }

        preferences.token = "abc"
        preferences.userId = 7
        assertEquals("abc", preferences.token)
        assertEquals(7, preferences.userId)
    }

    @Test
    fun coloursAndFlagsHaveTheirDefaults() {
        // Both colours read as black until they are set.
        assertEquals(Color.BLACK, preferences.primaryColor)
        assertEquals(Color.BLACK, preferences.actionColor)
        assertTrue(preferences.isNotificationEnabled)
        assertFalse(preferences.isNotificationRegistered)
        preferences.primaryColor = Color.RED
        assertEquals(Color.RED, preferences.primaryColor)

        val device = AppPrefManager.getInstance(RuntimeEnvironment.getApplication())
        // This lives in a separate store from the session values and starts false.
        assertFalse(device.isAppConfigured)
        device.isAppConfigured = true
        assertTrue(device.isAppConfigured)
    }
}
