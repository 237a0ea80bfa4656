/*
 * Starts Google Sign-In with the email scope as soon as it is built, using startActivityForResult
 * with RC_SIGN_IN. The host activity has to pass the returned Intent to onActivityResult. That
 * method reads the signed-in account and hands it to registerSocial. On an IO thread,
 * registerSocial builds a UserLoginRequest that includes a base64 JPEG of the profile photo, then
 * calls loginToServer. The outcome reaches mSocialCallBack on the main thread.
 */
package com.fenroro.connect.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.master.LoggedInMode
import com.fenroro.connect.model.user.UserLoginRequest
import com.fenroro.connect.model.user.UserLoginResponse
import com.fenroro.connect.network.SingleCallbackWrapper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.net.URL

class GoogleLoginManager(mActivity: Activity, private val dataManager: IDataManager, private val dataRepository: DataRepository,
                         private val disposable: CompositeDisposable,
                         private val mSocialCallBack: ISocialCallBack) {
    companion object {
        const val TAG = "GoogleLoginManager"
        /**
         * This is the request code that the host activity's result handling must match before it
         * forwards the data here.
         */
        @JvmStatic
        val RC_SIGN_IN = 2
    }

    init {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        val googleSignInClient = GoogleSignIn.getClient(mActivity, gso)
        val signInIntent = googleSignInClient.signInIntent
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }


    /**
     * Only an ApiException from getResult is caught. In that case the exception is recorded in
     * Crashlytics and a generic message with code 0 is reported.
     */
    fun onActivityResult(data: Intent?) {
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            val account = task.getResult(ApiException::class.java)
            Log.d(TAG, "####AccountInfo -> ${account?.id} -> ${account?.displayName} -> ${account?.email}")
            registerSocial(account!!)
        } catch (e: ApiException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(TAG, "####GoogleSignIn Exception -> ", e)
            mSocialCallBack.onErrorResponse(ApiServiceException("Could not sign in, Try again", 0))
        }
    }

    private fun registerSocial(signInAccount: GoogleSignInAccount) {
        Single.just(signInAccount)
                .map {
                    // If the account has no ID, the Single fails before loginToServer is called,
                    // and the subscriber gets this exception.
                    val socialId = it.id ?: throw ApiServiceException("User ID not found", 0)
                    UserLoginRequest().apply {
                        this.socialId = socialId
                        firstName = it.givenName
                        lastName = it.familyName
                        email = it.email
                        sourceType = LoggedInMode.GOOGLE.value
                        deviceId = dataManager.uuid

                        val fileUri = it.photoUrl

                        // contactImage stays null when the account has no photo URL or the
                        // download fails.
                        contactImage = fileUri?.run {
                            getProfilePicture(this.toString())?.let { bitmapDownloaded ->
                                val baos = ByteArrayOutputStream()
                                // The image is encoded as JPEG at quality 100, and the prefix
                                // below declares image/jpeg to match.
                                bitmapDownloaded.compress(Bitmap.CompressFormat.JPEG, 100, baos)

                                String.format("data:image/jpeg;base64,%s",
                                        Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT))

                            }
                        }
                    }
                }
                .flatMap { loginRequest ->
                    dataRepository.loginToServer(loginRequest, LoggedInMode.GOOGLE)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleCallbackWrapper<UserLoginResponse>(null, disposable) {
                    override fun onSuccess(t: UserLoginResponse) {
                        mSocialCallBack.onSuccessResponse("Success")
                    }

                    override fun onApiError(t: ApiServiceException) {
                        mSocialCallBack.onErrorResponse(t)
                    }
                })
    }

    /**
     * This is a blocking download that returns null on any failure, so the photo is optional for
     * the login.
     */
    private fun getProfilePicture(url: String): Bitmap? {

        return try {
            val picture = URL(url)
            picture.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (ex: Exception) {
            null
        }
    }
}
