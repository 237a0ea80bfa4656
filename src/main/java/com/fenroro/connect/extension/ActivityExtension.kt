/*
 * Activity extension helpers for toasts, opening mail, dialer, browser and app-settings screens,
 * modal alert dialogs, soft keyboard control, and showing the activity over the lock screen. The
 * mail and dial helpers first check that some installed app can take the intent, and show a toast
 * when none can. On any exception they show a toast and send the exception to Crashlytics.
 * turnScreenOnAndKeyguardOff and turnScreenOffAndKeyguardOn work as a pair: the second clears the
 * lock-screen and screen-on settings the first made.
 */
package com.fenroro.connect.extension

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.R
import com.fenroro.connect.utils.NetworkUtil

fun Activity.toast(msg: String, duration: Int = Toast.LENGTH_LONG) =
    Toast.makeText(this, msg, duration).show()


fun Activity.openChromeBrowser(url: String?) {
    NetworkUtil.openChromeBrowser(this, url)
}

fun Activity.openEmailApp(emailId: String) = try {
    // The address is appended to mailto:, and buildUpon().build() rebuilds the same Uri, so an
    // unparsable address surfaces as an exception caught below.
    val uri = Uri.parse("mailto:$emailId").buildUpon().build()
    val intent = Intent(Intent.ACTION_SENDTO, uri)
    // resolveActivity returns null when no app handles the intent; starting it anyway would throw
    // ActivityNotFoundException.
    if (intent.resolveActivity(packageManager) != null) {
        // A chooser lets the user pick among several mail apps on every call.
        startActivity(Intent.createChooser(intent, "Send Email"))
    } else {
        toast("Email apps not found")
    }
} catch (e: Exception) {
    toast("Invalid email")
    with(FirebaseCrashlytics.getInstance()) { recordException(e) }
}

fun Activity.openDialApp(dialNumber: String) = try {
    // ACTION_DIAL only fills the number into the dialer and the user still places the call, so no
    // call permission is needed.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$dialNumber"))
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    } else {
        toast("Phone apps not found")
    }
} catch (e: Exception) {
    toast("Invalid number")
    with(FirebaseCrashlytics.getInstance()) { recordException(e) }
}

fun Activity.showAlertDialog(
    title: String? = null,
    message: String,
    onClickListener: DialogInterface.OnClickListener? = null,
    negativeButton: DialogInterface.OnClickListener? = null,
) {
    val builder = AlertDialog.Builder(this)
    // A null or empty title leaves the dialog without a title bar.
    if (!title.isNullOrEmpty()) builder.setTitle(title)
    builder.setMessage(message)
        .setPositiveButton(R.string.ok, onClickListener)
    // Cancel appears only when a listener is passed; OK always shows, and with a null listener it
    // just dismisses the dialog.
    if (negativeButton != null) {
        builder.setNegativeButton(R.string.cancel, negativeButton)
    }
    val dialog = builder.create();
    // Back and outside touches cannot close the dialog, so the user must press one of its buttons.
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * Extension function to hide soft input from(keyboard)
 */
fun Activity.hideSoftInput() {

    // Does nothing when no view has focus, because the window token is taken from the focused
    // view.
    currentFocus?.let {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(it.windowToken, 0)
    }
}

fun Activity.hideSoftInput(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

fun Activity.showSoftInput(edit: EditText) {
    // The field is made focusable and focused first, since the input method opens only for a view
    // that has focus.
    edit.apply {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(edit, 0)
}

/**
 * Extension function to toggle soft input
 */
@Suppress("deprecation")
fun Activity.toggleSoftInput() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

/**
 * The package: Uri with this app's name selects its system details page, where the user can change
 * permissions.
 */
fun Activity.gotoApplicationSetting() {
    Intent().apply {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        data = Uri.fromParts("package", packageName, null)
        startActivity(this)
    }
}

fun Activity.turnScreenOnAndKeyguardOff() {
    // From API 27 the activity methods are used; older releases get the same effect from the
    // window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    } else {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }

    with(getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager) {
        // requestDismissKeyguard exists only from API 26; before that the keyguard is left as it
        // is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestDismissKeyguard(this@turnScreenOnAndKeyguardOff, null)
        }
    }
}

/**
 * Only undoes the show-when-locked and turn-screen-on settings; it makes no call to lock the
 * device again.
 */
fun Activity.turnScreenOffAndKeyguardOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    } else {
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}
