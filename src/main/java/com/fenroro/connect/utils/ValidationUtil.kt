/*
 * Input checks that return true when a value is accepted. Each nullable check returns false for
 * null or empty input before testing. The pattern checks use matches(), so the whole string must
 * fit the pattern, not just part of it.
 */
package com.fenroro.connect.utils

import android.util.Patterns
import android.webkit.URLUtil
import java.net.MalformedURLException
import java.util.regex.Pattern

object ValidationUtil {

    fun isValidURL(urlString: String): Boolean {
        return try {
            // A URL passes only if both URLUtil and the WEB_URL pattern accept it.
            URLUtil.isValidUrl(urlString) && Patterns.WEB_URL.matcher(urlString).matches()
        } catch (e: MalformedURLException) {
            false
        }
    }

    fun validateMobileNumber(mobileNumber: String?): Boolean {
        if (mobileNumber.isNullOrEmpty())
            return false
        // Exactly ten digits with no sign or spaces: "9876543210" passes, but "+919876543210"
        // fails.
        val PATTERN = "\\d{10}"
        val pattern = Pattern.compile(PATTERN)
        val matcher = pattern.matcher(mobileNumber)
        return matcher.matches()
    }

    fun validateEmail(emailId: String?): Boolean {

        if (emailId.isNullOrEmpty())
            return false
        val pattern = Patterns.EMAIL_ADDRESS
        return pattern.matcher(emailId).matches()
    }

    fun isPasswordValid(password: String?): Boolean {
        if (password.isNullOrEmpty())
            return false
        // Only length is checked, so "abc123" passes and "abc12" fails.
        return password.length >= 6
    }

    fun validateLandLineNumber(landLineNumber: String?): Boolean {
        if (landLineNumber.isNullOrEmpty())
            return false
        // An area code of 2 to 5 digits, a hyphen, then 6 to 8 digits. For example, "022-12345678"
        // passes because "022" is three digits and "12345678" is eight.
        val PATTERN = "[0-9]\\d{1,4}-\\d{6,8}"
        val pattern = Pattern.compile(PATTERN)
        val matcher = pattern.matcher(landLineNumber)
        return matcher.matches()
    }

    fun validatePostalCode(postalCode: String?): Boolean {
        if (postalCode.isNullOrEmpty())
            return false
        // Exactly six digits, so "560001" passes and "56000" fails.
        val PATTERN = "\\d{6}"
        val pattern = Pattern.compile(PATTERN)
        val matcher = pattern.matcher(postalCode)
        return matcher.matches()
    }
}
