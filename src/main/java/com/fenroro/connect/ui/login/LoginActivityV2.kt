/*
 * Shows a sign-in screen with Facebook and Google buttons, themes it from the app configuration,
 * and turns either provider's account into a UserLoginRequest sent through
 * DataRepository.loginToServer. A click checks connectivity and starts the provider flow.
 * onActivityResult sends Google's request code to the private onActivityResult(Intent?) and
 * Facebook's to the CallbackManager, whose callback issues a Graph "me" request. Both
 * registerSocial overloads build the request on an io thread, attach the profile picture as a
 * base64 data URI when it can be fetched, and pass the server outcome to an ISocialCallBack that
 * either shows an error or opens HomeActivity.
 */
package com.fenroro.connect.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenroro.connect.R
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.extension.isInternetConnected
import com.fenroro.connect.extension.onBindImage
import com.fenroro.connect.extension.openChromeBrowser
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.toast
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.master.LoggedInMode
import com.fenroro.connect.model.user.UserLoginRequest
import com.fenroro.connect.model.user.UserLoginResponse
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.network.SingleCallbackWrapper
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.utils.AppShortcutUtil
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.FileUtil
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL

class LoginActivityV2 : BaseActivity(), IBaseView {
    companion object {
        /**
         * Intent extra keys. Within this class only FORCE_LOG_OUT_MSG is read, by handleIntent.
         */
        const val FORCE_LOG_OUT = "FORCE_LOG_OUT"
        const val FORCE_LOG_OUT_MSG = "FORCE_LOG_OUT_MSG"
        private const val TAG = "LoginActivityV2"
        /**
         * Request code for the Google sign-in intent. onActivityResult tests it before the
         * Facebook request-code check, so a Facebook result carrying this code would be taken as a
         * Google one.
         */
        @JvmStatic
        val RC_SIGN_IN = 2

        @JvmStatic
        fun navigateTo(context: Context, bundle: Bundle = Bundle().apply {}) {
            val intent = Intent(context, LoginActivityV2::class.java)
            intent.putExtras(bundle)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
            (context as Activity).finish()
        }
    }

    private lateinit var loginContainer: ViewGroup
    private lateinit var btnFb: ConstraintLayout
    private lateinit var btnGoogle: ConstraintLayout
    private lateinit var textFooterContent: TextView
    private lateinit var mFacebookCallbackManager: CallbackManager
    private lateinit var repository: DataRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are set before super.onCreate and setContentView so the content draws
        // behind a transparent status bar on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_3)
        // Every lateinit view and the repository are assigned before handleIntent runs, so
        // whatever handleIntent triggers can use them.
        repository = DataRepository.getInstance(dataManager)
        textFooterContent = findViewById<AppCompatTextView>(R.id.text_footer)
        loginContainer = findViewById<ConstraintLayout>(R.id.login_container)
            .also {
                // Forces left-to-right layout for the container whatever the locale, even though
                // an Arabic tagline can be shown.
                ViewCompat.setLayoutDirection(it, ViewCompat.LAYOUT_DIRECTION_LTR)
            }
        btnFb = findViewById<ConstraintLayout>(R.id.btn_fb)
            .also { it.setOnClickListener { onClickFBLogin() } }
        btnGoogle = findViewById<ConstraintLayout>(R.id.btn_google)
            .also { it.setOnClickListener { onClickGoogle() } }
        handleIntent()
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // handleIntent reads the new intent's message, not the first one's.
        setIntent(intent)
        // Re-running handleIntent also replaces mFacebookCallbackManager and fetches the
        // configuration again.
        handleIntent()
    }

    private fun handleIntent() {
        // A new CallbackManager is created on every call, so onClickFBLogin registers
        // facebookCallback against whichever manager is current.
        mFacebookCallbackManager = CallbackManager.Factory.create()
        fetchAppConfiguration()
        // Shows the forced-logout message only when the extra is present and non-empty. A missing
        // or empty extra shows nothing.
        intent.getStringExtra(FORCE_LOG_OUT_MSG)
            ?.takeIf { it.isNotEmpty() }
            ?.also { showAlertDialog(message = it) }
    }

    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        // The primary color paints the window background and is reused below as the text color and
        // icon tint on both login buttons.
        val primaryColor = configDetail.primaryColorInt
        window.decorView.setBackgroundColor(primaryColor)
        // The view updates are posted to loginContainer's queue, so they run on the main thread
        // after the views are attached.
        loginContainer.post {
            findViewById<AppCompatImageView>(R.id.img_logo)
                .also { it.onBindImage(configDetail.logo) }

            // Each tagline view is made visible only when its text is non-empty. Otherwise its
            // layout visibility is left as it is.
            configDetail.tagline
                ?.takeIf { it.isNotEmpty() }
                ?.also {
                    findViewById<AppCompatTextView>(R.id.text_tagline)
                        .also { text ->
                            text.text = it
                            text.visibility = View.VISIBLE
                        }
                }
            configDetail.taglineAr
                ?.takeIf { it.isNotEmpty() }
                ?.also {
                    findViewById<AppCompatTextView>(R.id.text_tagline_ar)
                        .also { text ->
                            text.text = it
                            text.visibility = View.VISIBLE
                        }
                }

            with(btnFb) {
                findViewById<TextView>(R.id.text_fb)
                    .also { it.setTextColor(primaryColor) }
                findViewById<AppCompatImageView>(R.id.img_fb)
                    .also { ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(primaryColor)) }
            }
            with(btnGoogle) {
                findViewById<TextView>(R.id.text_google)
                    .also { it.setTextColor(primaryColor) }
                findViewById<AppCompatImageView>(R.id.img_google)
                    .also { ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(primaryColor)) }
            }

            configDetail.website
                ?.takeIf { it.isNotEmpty() }
                ?.also { website ->
                    textFooterContent.also {
                        // BufferType.SPANNABLE is required: the cast of it.text to Spannable below
                        // depends on it. LinkMovementMethod makes the span react to taps, and a
                        // tap opens the website through openChromeBrowser.
                        it.setText(website, TextView.BufferType.SPANNABLE)
                        it.movementMethod = LinkMovementMethod.getInstance()
                        ColorUtil.makeUrlSpan(
                            it.text as Spannable,
                            website,
                            website,
                            Color.WHITE
                        ) { openChromeBrowser(it) }
                        it.visibility = View.VISIBLE
                    }
                }
        }
    }

    private fun onClickFBLogin() {
        // When offline, a toast is shown and no provider flow starts.
        if (!isInternetConnected()) {
            toast(getString(R.string.no_network))
            return
        }
        // Logging out any current Facebook session forces a fresh login that asks for the email
        // permission again.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }
        // The result is not returned here. It comes back through onActivityResult to
        // mFacebookCallbackManager, which calls facebookCallback.
        LoginManager.getInstance().apply {
            logInWithReadPermissions(this@LoginActivityV2, listOf("email"))
            registerCallback(mFacebookCallbackManager, facebookCallback)
        }
    }

    /**
     * Shared end point for the Facebook path. Status 503 goes to offlineMode with the message, and
     * any other status shows an alert. On success it adds the app shortcut and then opens
     * HomeActivity.
     */
    private val fbResponseCallback = object : ISocialCallBack {
        override fun onErrorResponse(e: ApiServiceException) {
            hideProgressDialog()
            if (e.statusCode != 503) showAlertDialog(message = e.errorMessage) else offlineMode(
                e.errorMessage
            )
        }

        override fun onSuccessResponse(successMessage: String) {
            hideProgressDialog()
            createShortcut()
            HomeActivity.navigateTo(this@LoginActivityV2)
        }
    }

    private val facebookCallback: FacebookCallback<LoginResult> = object : FacebookCallback<LoginResult> {
        // Runs after the Facebook login dialog succeeds. It checks the email grant, then asks
        // Graph for the user's profile fields before registering with the server.
        override fun onSuccess(loginResult: LoginResult) {
            val token = loginResult.accessToken
            Log.d(TAG, "####FB.UserID = ${loginResult.accessToken.userId}")
            Log.d(
                TAG, "####FB.GrantedPermissions -> " + loginResult.recentlyGrantedPermissions
                        + "\nDeniedPermissions -> " + loginResult.recentlyDeniedPermissions
            )
            // For example, if the user unticks email, recentlyDeniedPermissions holds "email" and
            // the error has status 403, which is not 503, so an alert is shown and no Graph
            // request is made.
            if(loginResult.recentlyDeniedPermissions.contains("email")){
                return fbResponseCallback.onErrorResponse(ApiServiceException("We would need access to your Facebook email to login", 403))
            }
            val request = GraphRequest.newMeRequest(
                loginResult.accessToken
            ) { jsonObject, response ->
                Log.v(TAG, "####FB.Response -> $response")
                try {
                    // An exception thrown while setting up registerSocial is turned into onError,
                    // so the user sees the generic Facebook error.
                    registerSocial(response, token)
                } catch (e: Exception) {
                    Log.e(TAG, "####GraphRequest Exception - $e")
                    facebookCallback.onError(FacebookException("Response not found"))
                }
            }
            val parameters = Bundle()
            // Limits the "me" response to these fields, which registerSocial reads by the same
            // names.
            parameters.putString("fields", "id,name,first_name,last_name,email")
            request.parameters = parameters
            request.executeAsync()

        }

        override fun onCancel() {
            // Status 0 is not 503, so a cancelled login shows an alert rather than offline mode.
            fbResponseCallback.onErrorResponse(ApiServiceException("Login cancelled", 0))
        }

        override fun onError(exception: FacebookException?) {
            // The detailed message goes to Crashlytics, while the user sees a fixed message.
            FirebaseCrashlytics.getInstance().log(exception?.message ?: "Facebook Login Error")
            fbResponseCallback.onErrorResponse(ApiServiceException("Facebook Login Error", 0))
        }
    }

    private fun onClickGoogle() {
        if (!isInternetConnected()) {
            toast(getString(R.string.no_network))
            return
        }
        // Requests the email scope on top of the default sign-in so account.email is filled for
        // the login request.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "####onActivityResult request -> $requestCode - result -> $resultCode")
        when (requestCode) {
            // Only RESULT_OK continues. Any other result for RC_SIGN_IN ends here with no message
            // shown.
            RC_SIGN_IN -> if (resultCode == RESULT_OK) onActivityResult(data)
            else -> if (FacebookSdk.isFacebookRequestCode(requestCode)) {
                // Codes that are neither Google's nor Facebook's go to the base class.
                mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
            } else super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private val gSignCallback = object : ISocialCallBack {
        override fun onErrorResponse(e: ApiServiceException) {
            hideProgressDialog()
            if (e.statusCode != 503) showAlertDialog(message = e.errorMessage) else offlineMode(
                e.errorMessage
            )
        }

        override fun onSuccessResponse(successMessage: String) {
            hideProgressDialog()
            createShortcut()
            HomeActivity.navigateTo(this@LoginActivityV2)
        }
    }

    /**
     * The progress dialog is shown on the calling thread. Because of subscribeOn(io), the map
     * step, including the blocking picture download, runs off the main thread, and the result is
     * delivered on the main thread to fbResponseCallback.
     */
    fun registerSocial(graphResponse: GraphResponse, accessToken: AccessToken) {
        showProgressDialog(R.string.signing_in)
        Single.just(graphResponse)
            .map {
                // A null jsonObject throws inside map, so the Single fails before loginToServer is
                // called. optString returns an empty string for a missing field.
                val data = it.jsonObject
                val socialId = data.optString("id")
                val request = UserLoginRequest().apply {
                    this.socialId = socialId
                    firstName = data.optString("first_name")
                    lastName = data.optString("last_name")
                    email = data.optString("email")
                    sourceType = LoggedInMode.FB.value
                    deviceId = dataManager.uuid
                }
                var imageUrl: String? = null
                // A failed picture lookup gives null, and the login goes ahead with contactImage
                // left null.
                val profilePic = downloadGraphPicture(accessToken)
                profilePic?.let {
                    Log.d(TAG, "####FB.Bitmap -> $it")
                    val baos = ByteArrayOutputStream()
                    // The PNG quality argument is ignored because PNG is lossless. Base64.DEFAULT
                    // inserts line breaks into the encoded text.
                    it.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    FileUtil.saveToLocal(this, it)
                    // For example, the result is the text "data:image/png;base64," followed by the
                    // encoded PNG bytes.
                    imageUrl = String.format(
                        "data:image/png;base64,%s",
                        Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                    )
                }
                request.contactImage = imageUrl
                request
            }
            .flatMap { repository.loginToServer(it, LoggedInMode.FB) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallbackWrapper<UserLoginResponse>(null, compositeDisposable) {
                override fun onApiError(t: ApiServiceException) {
                    fbResponseCallback.onErrorResponse(t)
                }

                override fun onSuccess(result: UserLoginResponse) {
                    fbResponseCallback.onSuccessResponse("Success")
                }
            })
    }

    /**
     * Opens a stream to the user's large Graph profile picture and decodes it. Any exception
     * yields null, and so does data that BitmapFactory cannot decode.
     */
    private fun downloadProfilePicture(userID: String): Bitmap? {
        return try {
            val inputStream: InputStream =
                URL("https://graph.facebook.com/$userID/picture?type=large").openConnection()
                    .getInputStream()
            inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Generic download-and-decode with the same null-on-failure rule. downloadGraphPicture uses it
     * once it has resolved the picture URL.
     */
    private fun downloadPicture(url: String): Bitmap? {
        return try {
            val inputStream: InputStream =
                URL(url).openConnection().getInputStream()
            inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * executeAndWait blocks, so this must run off the main thread, as it does inside
     * registerSocial's map. The JSON must contain data.url; a missing key throws and the method
     * returns null.
     */
    private fun downloadGraphPicture(accessToken: AccessToken): Bitmap? {
        return try {
            GraphRequest.newGraphPathRequest(
                accessToken,
                "/${accessToken.userId}/picture", null
            )
                .apply {
                    val parameters = Bundle().apply {
                        putString("redirect", "false") // don't want redirect url
                        putString("type", "large")
                    }
                    parameters.also { this.parameters = it }
                }
                .executeAndWait()
                .jsonObject
                .getJSONObject("data")
                .getString("url")
                .let { pictureUrl ->
                    Log.d(TAG, "picture_url -> $pictureUrl")
                    downloadPicture(pictureUrl)
                }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Converts the Google sign-in result intent into an account. An ApiException is logged to
     * Crashlytics and reported with a generic status 0 message.
     */
    private fun onActivityResult(data: Intent?) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            val account = task.getResult(ApiException::class.java)
            Log.d(
                TAG,
                "####AccountInfo -> ${account?.id} -> ${account?.displayName} -> ${account?.email}"
            )
            registerSocial(account!!)
        } catch (e: ApiException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(TAG, "####GoogleSignIn Exception -> ", e)
            gSignCallback.onErrorResponse(ApiServiceException("Could not sign in, Try again", 0))
        }
    }

    /**
     * Mirrors the Facebook overload for a Google account, using the same threading and its own
     * callback, gSignCallback.
     */
    private fun registerSocial(signInAccount: GoogleSignInAccount) {
        showProgressDialog(R.string.signing_in)
        Single.just(signInAccount)
            .map {
                // A missing Google id throws inside map, so the Single fails with this status 0
                // error and no server call is made.
                val socialId = it.id ?: throw ApiServiceException("User ID not found", 0)
                val request = UserLoginRequest().apply {
                    this.socialId = socialId
                    firstName = it.givenName
                    lastName = it.familyName
                    email = it.email
                    sourceType = LoggedInMode.GOOGLE.value
                    deviceId = dataManager.uuid
                }

                var imageUrl: String? = null
                // The photo is sent only when photoUrl is present and decodes to a bitmap. It is
                // sent as JPEG, not PNG, and is not saved locally as on the Facebook path.
                it.photoUrl?.let { photoUrl ->
                    val response = getProfilePicture(photoUrl.toString())
                    response?.let { bitmap ->
                        val baos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        imageUrl = String.format(
                            "data:image/jpeg;base64,%s",
                            Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
                        )
                    }
                }
                request.contactImage = imageUrl
                request
            }
            .flatMap { repository.loginToServer(it, LoggedInMode.GOOGLE) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallbackWrapper<UserLoginResponse>(null, compositeDisposable) {
                override fun onApiError(t: ApiServiceException) {
                    gSignCallback.onErrorResponse(t)
                }

                override fun onSuccess(result: UserLoginResponse) {
                    gSignCallback.onSuccessResponse("Success")
                }
            })
    }

    /**
     * Same download-and-decode as downloadPicture: any exception or undecodable data yields null.
     */
    private fun getProfilePicture(url: String): Bitmap? {
        return try {
            val inputStream: InputStream =
                URL(url).openConnection().getInputStream()
            inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    fun createShortcut() {
        // App shortcuts exist only from API 25 (N_MR1), so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            AppShortcutUtil.addAppointmentShortcut(this)
        }
    }
}
