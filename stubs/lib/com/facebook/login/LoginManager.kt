package com.facebook.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookSdk
import org.json.JSONObject
import java.util.UUID

/**
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login): no Facebook
 * account or server here, so the user types the account (first name, last name, email) in a plain
 * dialog, and OK hands it, through the CallbackManager, to the registered callback. An empty email
 * denies the "email" permission; Cancel or back calls onCancel.
 */
class LoginManager private constructor() {
    private var callbackManager: CallbackManager? = null

    fun logOut() {
        // Only the token is cleared here; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null)
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) {
        val fields = listOf("First name", "Last name", "Email").map { EditText(activity).apply { hint = it } }
        fields[2].inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        AlertDialog.Builder(activity)
            .setTitle("Log in with Facebook")
            .setView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                fields.forEach { addView(it) }
            })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val data = Intent().putStringArrayListExtra(PERMISSIONS, ArrayList(permissions.orEmpty()))
                PROFILE_FIELDS.forEachIndexed { i, key -> data.putExtra(key, fields[i].text.toString().trim()) }
                callbackManager?.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { callbackManager?.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null) }
            .show()
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callbackManager = callbackManager
        callbackManager.registerCallback(REQUEST_CODE) { resultCode, data -> onResult(resultCode, data, callback) }
    }

    private fun onResult(resultCode: Int, data: Intent?, callback: FacebookCallback<LoginResult>) {
        if (resultCode != Activity.RESULT_OK || data == null) return callback.onCancel()
        val (first, last, email) = PROFILE_FIELDS.map { data.getStringExtra(it).orEmpty() }
        val (granted, denied) = data.getStringArrayListExtra(PERMISSIONS).orEmpty()
            .partition { it != "email" || email.isNotEmpty() }
        // The user id is made from the email (or the name without one), so an account keeps its id.
        val userId = UUID.nameUUIDFromBytes(email.ifEmpty { "$first $last" }.lowercase().toByteArray())
            .mostSignificantBits.toULong().toString()
        val profile = JSONObject().put("id", userId).put("name", "$first $last".trim())
            .put("first_name", first).put("last_name", last)
        if (email.isNotEmpty()) profile.put("email", email)
        val accessToken = AccessToken(userId, profile)
        AccessToken.setCurrentAccessToken(accessToken)
        callback.onSuccess(LoginResult(accessToken, granted.toSet(), denied.toSet()))
    }

    companion object {
        private const val REQUEST_CODE = FacebookSdk.REQUEST_CODE_OFFSET
        private const val PERMISSIONS = "permissions"
        private val PROFILE_FIELDS = listOf("first_name", "last_name", "email")
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
