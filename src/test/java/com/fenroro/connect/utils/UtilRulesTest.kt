/*
 * Pins ColorUtil's span builders and colour arithmetic, and ValidationUtil's input patterns, with
 * fixed examples. It runs under Robolectric so the Android span and Color classes work.
 */
package com.fenroro.connect.utils

import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {

    @Test
    fun spansMarkTheFirstMatchAndTheChatTime() {
        val text = ColorUtil.getSpanText("Ask Dr. Sara about sara's clinic", "SARA", Color.RED)
        val colour = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        // The match ignores case: "SARA" finds "Sara" at 8 to 12, and single() shows that the
        // later "sara's" stays uncoloured.
        assertEquals(8, text.getSpanStart(colour))
        assertEquals(12, text.getSpanEnd(colour))
        assertEquals(Color.RED, colour.foregroundColor)
        // Without a match, the text carries no span of any type.
        assertEquals(0, ColorUtil.getSpanText("Hello", "bye", Color.RED).getSpans(0, 5, Any::class.java).size)
        val bold = ColorUtil.getBoldSpanText("Points earned", "earned")
        assertEquals(7, bold.getSpanStart(bold.getSpans(0, bold.length, StyleSpan::class.java).single()))

        val sent = ColorUtil.chatSentSpan("Hi", "10:30")!!
        assertEquals("Hi  10:30", sent.toString())
        val size = sent.getSpans(0, sent.length, RelativeSizeSpan::class.java).single()
        // The time follows two spaces, so the smaller text starts at "Hi".length + 2 = 4.
        assertEquals(4, sent.getSpanStart(size))
        assertEquals(0.7f, size.sizeChange)
        assertEquals("  ", ColorUtil.chatReceivedSpan(null, null).toString())
    }

    @Test
    fun colourMathKeepsAlphaAndCapsChannels() {
        // The default factor scales each colour channel by 0.8, so 200 becomes 160 and 100 becomes
        // 80, with alpha untouched.
        assertEquals(Color.argb(255, 160, 80, 0), ColorUtil.manipulateColor(Color.argb(255, 200, 100, 0)))
        // 200 × 1.5 = 300 is capped at 255, and the low alpha of 10 is kept.
        assertEquals(Color.argb(10, 255, 150, 0), ColorUtil.manipulateColor(Color.argb(10, 200, 100, 0), 1.5f))
        // 255 × 0.5 = 127.5 comes out as 128, so the fraction is not truncated.
        assertEquals(Color.argb(128, 1, 2, 3), ColorUtil.adjustAlpha(Color.argb(255, 1, 2, 3), 0.5f))
    }

    @Test
    fun formValidationPatterns() {
        assertTrue(ValidationUtil.validateMobileNumber("0501234567"))
        // A number with a country prefix fails, and null gives false instead of throwing.
        assertFalse(ValidationUtil.validateMobileNumber("+971501234567"))
        assertFalse(ValidationUtil.validateMobileNumber(null))
        assertTrue(ValidationUtil.validateLandLineNumber("022-12345678"))
        // A landline number needs the hyphen after its first three digits.
        assertFalse(ValidationUtil.validateLandLineNumber("02212345678"))
        assertTrue(ValidationUtil.validatePostalCode("400001"))
        assertTrue(ValidationUtil.isPasswordValid("      "))
        assertFalse(ValidationUtil.validateEmail("a@b"))
        assertTrue(ValidationUtil.validateEmail("a@b.com"))
    }
}
