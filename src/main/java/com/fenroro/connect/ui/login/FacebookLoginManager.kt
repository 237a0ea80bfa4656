/*
 * Runs a Facebook login as soon as it is built and turns the result into a login on this app's own
 * server. The SDK delivers the outcome to onSuccess, onCancel or onError. On success it first
 * checks that email access was granted, then asks the Graph API for the user's profile fields.
 * registerSocial then works on an IO thread: it fetches the profile picture, builds a
 * UserLoginRequest and sends it through loginToServer. The result is reported on the main thread.
 * Every outcome reaches mSocialCallBack as either a success message or an ApiServiceException.
 */
package com.fenroro.connect.ui.login

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.master.LoggedInMode
import com.fenroro.connect.model.user.UserLoginRequest
import com.fenroro.connect.model.user.UserLoginResponse
import com.fenroro.connect.network.SingleCallbackWrapper
import com.fenroro.connect.utils.FileUtil
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.net.URL
import org.json.JSONObject

class FacebookLoginManager(private val mContext: Activity, mFacebookCallbackManager: CallbackManager,
                           private val dataManager: IDataManager, private val dataRepository: DataRepository,
                           private val disposable: CompositeDisposable,
                           private val mSocialCallBack: ISocialCallBack) : FacebookCallback<LoginResult> {

    companion object {
        const val TAG = "FacebookLoginManager"
        const val FB_EMAIL_PERMISSION = "email"
    }

    /**
     * Building an instance starts a new login flow, so each instance opens the Facebook login
     * once. This instance is then registered as the callback on the shared LoginManager through
     * the given CallbackManager.
     */
    init {
        LoginManager.getInstance().apply {
            logInWithReadPermissions(mContext, listOf(FB_EMAIL_PERMISSION))
            registerCallback(mFacebookCallbackManager, this@FacebookLoginManager)
        }
    }

    override fun onSuccess(loginResult: LoginResult) {

        Log.d(TAG, "Granted -> ${loginResult.recentlyGrantedPermissions}" +
                "\nDenied -> ${loginResult.recentlyDeniedPermissions}")

        // If the user declined email access, the login stops here with code 403 and no Graph
        // request is made.
        if (loginResult.recentlyDeniedPermissions.contains(FB_EMAIL_PERMISSION)) {
            mSocialCallBack.onErrorResponse(ApiServiceException("We would need access to your Facebook email to " +
                    "login", 403))
            return
        }

        val accessToken = loginResult.accessToken
        Log.d(TAG, "UserID = ${accessToken.userId}")


        // Only errors thrown before the reactive chain is subscribed end up in this catch, for
        // example a null response failing the !! check. Failures inside the chain go to the
        // subscriber instead.
        val request = GraphRequest.newMeRequest(accessToken, object : GraphRequest.GraphJSONObjectCallback {
            override fun onCompleted(jsonObject: JSONObject?, response: GraphResponse?) {

                Log.v(TAG, "####FB.Response -> $response")

                try {
                    registerSocial(response!!, accessToken)
                } catch (e: Exception) {
                    Log.e(TAG, "####GraphRequest Exception - $e")
                    onError(FacebookException("Response not found"))
                }
            }
        })

        val bundle = Bundle()
        // These are the fields the profile request returns. registerSocial reads id, first_name,
        // last_name and email from them.
        bundle.putString("fields", "id,name,first_name,last_name,email")
        request.parameters = bundle
        request.executeAsync()
    }

    override fun onCancel() {
        // A cancelled login is reported as an error with code 0, the same code that onError uses.
        mSocialCallBack.onErrorResponse(ApiServiceException("Login cancelled", 0))
    }

    override fun onError(error: FacebookException?) {
        // The Crashlytics log gets the SDK's message, or a fixed text if the message is null. The
        // callback always gets the same generic message.
        FirebaseCrashlytics.getInstance().log(error?.message ?: "Facebook Login Error")
        mSocialCallBack.onErrorResponse(ApiServiceException("Facebook Login Error", 0))
    }

    private fun registerSocial(graphResponse: GraphResponse, accessToken: AccessToken) {
        // The map step runs on the IO scheduler because downloadGraphPicture makes blocking
        // network calls. If the response has a null JSON body, the map step throws and the Single
        // fails.
        Single.just(graphResponse)
                .map {
                    val jsonObject = it.jsonObject
                    // optString does not throw when a key is missing, so missing profile fields
                    // still produce a request.
                    val socialId = jsonObject.optString("id")

                    UserLoginRequest().apply {
                        this.socialId = socialId
                        firstName = jsonObject.optString("first_name")
                        lastName = jsonObject.optString("last_name")
                        email = jsonObject.optString("email")
                        sourceType = LoggedInMode.FB.value
                        deviceId = dataManager.uuid

                        // contactImage stays null whenever the picture could not be fetched. The
                        // login goes ahead without a picture.
                        contactImage = downloadGraphPicture(accessToken)?.let { bitmapDownloaded ->
                            val baos = ByteArrayOutputStream()
                            // PNG is lossless, so the quality value 100 has no effect here.
                            bitmapDownloaded.compress(Bitmap.CompressFormat.PNG, 100, baos)
                            Log.d(TAG, "####FB.Bitmap -> $bitmapDownloaded")

                            FileUtil.saveToLocal(mContext, bitmapDownloaded)

                            // Base64.DEFAULT adds line breaks into the encoded text after the
                            // data-URI prefix.
                            String.format("data:image/png;base64,%s",
                                    Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT))

                        }
                    }
                }
                .flatMap { loginRequest ->
                    dataRepository.loginToServer(loginRequest, LoggedInMode.FB)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleCallbackWrapper<UserLoginResponse>(null, disposable) {
                    // Only a fixed "Success" string is passed on; the server's response object is
                    // not.
                    override fun onSuccess(t: UserLoginResponse) {
                        mSocialCallBack.onSuccessResponse("Success")
                    }

                    override fun onApiError(t: ApiServiceException) {
                        mSocialCallBack.onErrorResponse(t)
                    }
                })
    }

    private fun downloadProfilePicture(userID: String): Bitmap? {
        return try {
            val picture = URL("https://graph.facebook.com/$userID/picture?type=large")
            picture.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Every failure, including a null url hitting the !! check, returns null instead of throwing.
     */
    private fun downloadPicture(url: String?): Bitmap? {
        return try {
            val picture = URL(url!!)
            picture.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Setting redirect=false makes the Graph API return JSON with data.url instead of the image
     * itself. That URL is then downloaded separately. The call blocks, and any exception or empty
     * body gives null.
     */
    private fun downloadGraphPicture(accessToken: AccessToken): Bitmap? {
        var bitmapResponse: Bitmap? = null
        try {
            val request = GraphRequest.newGraphPathRequest(
                    accessToken,
                    "/" + accessToken.userId + "/picture",
                    null
            )
            val parameters = Bundle().apply {
                putString("redirect", "false")
                putString("type", "large")
            }

            request.parameters = parameters
            val response = request.executeAndWait()
            val json = response.jsonObject
            if (json != null) {
                val pictureData = json.getJSONObject("data")
                val pictureUrl = pictureData.getString("url")
                Log.d(TAG, "picture_url -> $pictureUrl")
                bitmapResponse = downloadPicture(pictureUrl)
            }

            return bitmapResponse
        } catch (e: Exception) {
            return null
        }

    }
}
