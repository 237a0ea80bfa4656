package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Stand-in for play-services-auth's GoogleSignIn (com.google.android.gms:play-services-auth), whose
 * sign-in needs Google's servers: the account comes from GoogleSignInActivity, the Tasks from the
 * served play-services-tasks.
 */
object GoogleSignIn {
    /** Status code of a sign-in the user cancelled. */
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    /** The account GoogleSignInActivity returned, or an ApiException when it returned none (cancelled). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // A null intent counts as cancelled here; the library reports an internal error instead.
        val id = data?.getStringExtra(GoogleSignInActivity.EXTRA_ID)
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        return Tasks.forResult(GoogleSignInAccount(id, data.getStringExtra(GoogleSignInActivity.EXTRA_NAME),
            data.getStringExtra(GoogleSignInActivity.EXTRA_EMAIL)))
    }
}
