/*
 * Checks FormEditText as the edit-profile layout uses it: a text field, dropdown and date fields,
 * and a password field built from attributes. The layout is inflated once per test instance with
 * the app theme, and the fields are driven by calling their views directly.
 */
package com.fenroro.connect.custom

import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatImageView
import com.fenroro.connect.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormEditTextTest {
    /**
     * A themed context lets the layout's theme attributes resolve when inflated outside an
     * activity.
     */
    private val form = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        .inflate(R.layout.activity_edit_profile, null)

    @Test
    fun errorAndTextOfATextField() {
        val name = form.findViewById<FormEditText>(R.id.edit_first_name)
        name.setText("  Sara ")
        // The text comes back trimmed: "  Sara " reads as "Sara". A non-empty value shows the
        // clear button.
        assertEquals("Sara", name.text)
        assertEquals(View.VISIBLE, name.findViewById<View>(R.id.btn_clear).visibility)

        name.error = "Please enter your first name"
        // Setting an error activates the field and shows the error row. Setting null reverses both
        // and reads back as null.
        assertTrue(name.isActivated)
        assertEquals(View.VISIBLE, name.findViewById<View>(R.id.text_err_msg).visibility)
        name.error = null
        assertFalse(name.isActivated)
        assertNull(name.error)
        assertEquals(View.GONE, name.findViewById<View>(R.id.text_err_msg).visibility)

        name.findViewById<View>(R.id.btn_clear).performClick()
        assertEquals("", name.text)
        // the layout gives no imeOptions: the keyboard offers Done
        assertEquals(EditorInfo.IME_ACTION_DONE, name.editText!!.imeOptions)
    }

    @Test
    fun dropdownAndDateFieldsOnlyReportTaps() {
        // The same checks run on both the gender dropdown and the date-of-birth field.
        for (id in listOf(R.id.edit_gender, R.id.edit_dob)) {
            val field = form.findViewById<FormEditText>(id)
            var taps = 0
            field.setActionClickListener { taps++ }
            field.setText("Female")
            assertFalse(field.editText!!.isFocusable)
            field.editText!!.performClick()
            field.findViewById<View>(R.id.btn_action).performClick()
            // Two taps were counted, one from the inner edit text and one from the action button.
            // setText itself adds no tap.
            assertEquals(2, taps)
        }
        // a dropdown never offers to clear its value
        assertEquals(View.GONE, form.findViewById<View>(R.id.edit_gender).findViewById<View>(R.id.btn_clear).visibility)
    }

    @Test
    fun passwordToggleShowsAndHidesTheText() {
        // The field is built from an attribute set with inputType textPassword, with no layout
        // needed.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.inputType, "textPassword").build()
        val field = FormEditText(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), attrs)
        val toggle = field.findViewById<AppCompatImageView>(R.id.btn_action)

        toggle.performClick()
        assertTrue(toggle.isSelected)
        // The first tap selects the toggle and switches to the visible-password variation. The
        // second switches back to the hidden one.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.editText!!.inputType)
        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field.editText!!.inputType)
    }
}
