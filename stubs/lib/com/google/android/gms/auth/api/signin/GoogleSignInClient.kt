package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Stand-in for play-services-auth's GoogleSignInClient: signs in through GoogleSignInActivity, no Google server. */
class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(context, GoogleSignInActivity::class.java)
            .putExtra(GoogleSignInActivity.EXTRA_REQUEST_EMAIL, options.requestEmail)

    /** No server session to end: the next sign-in shows the account chooser anyway. */
    fun signOut(): Task<Void> = Tasks.forResult(null)
}
