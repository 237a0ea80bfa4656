package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.UUID

/**
 * Stand-in for Google's account chooser (play-services-auth's sign-in screen): lists the accounts
 * used before on this device to pick one, or takes a typed name and email, and returns it to
 * GoogleSignIn.getSignedInAccountFromIntent. Back or Cancel returns no account. The app's manifest
 * must declare it.
 */
class GoogleSignInActivity : Activity() {
    private val accounts by lazy { getSharedPreferences("google_sign_in_accounts", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Sign in with Google"
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The accounts listed come from this app's own preferences, not from the device's Google
        // accounts.
        accounts.all.toSortedMap().forEach { (email, name) ->
            form.addView(button("$name <$email>") { signIn(name.toString(), email) })
        }
        val name = EditText(this).apply { hint = "Name" }
        val email = EditText(this).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        form.addView(name)
        form.addView(email)
        form.addView(button(getString(android.R.string.ok)) {
            val typed = email.text.toString().trim()
            if (typed.isEmpty()) email.error = "Enter an email" else signIn(name.text.toString().trim(), typed)
        })
        form.addView(button(getString(android.R.string.cancel)) { finish() })
        setContentView(ScrollView(this).apply { addView(form) })
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun signIn(name: String, email: String) {
        accounts.edit().putString(email, name).apply()
        // The id is made from the email, so an account keeps its id.
        val data = Intent().putExtra(EXTRA_ID, UUID.nameUUIDFromBytes(email.lowercase().toByteArray())
            .mostSignificantBits.toULong().toString())
            .putExtra(EXTRA_NAME, name.ifEmpty { null })
        if (intent.getBooleanExtra(EXTRA_REQUEST_EMAIL, false)) data.putExtra(EXTRA_EMAIL, email)
        setResult(RESULT_OK, data)
        finish()
    }

    internal companion object {
        const val EXTRA_REQUEST_EMAIL = "request_email"
        const val EXTRA_ID = "id"
        const val EXTRA_NAME = "name"
        const val EXTRA_EMAIL = "email"
    }
}
