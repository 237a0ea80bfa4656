/*
 * Runs the sign-in screen, which offers Facebook and Google login and restyles itself from app
 * configuration. onCreate binds the views and calls handleIntent, which also runs for each new
 * intent: it creates a fresh Facebook callback manager, fetches configuration and shows any
 * forced-logout message passed as an extra. initAppConfiguration paints the window, then fills the
 * logo, taglines, button tints and website footer. Each button checks connectivity, shows progress
 * and hands off to a login manager whose callback opens HomeActivity on success. onActivityResult
 * routes external results back to those managers, so their fields must be set before a flow
 * returns.
 */
package com.fenroro.connect.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.content.res.ColorStateList
import android.graphics.Color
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
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.fenroro.connect.R
import com.fenroro.connect.dao.DataRepository
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.extension.isInternetConnected
import com.fenroro.connect.extension.onBindImage
import com.fenroro.connect.extension.openChromeBrowser
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.extension.toast
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.utils.AppShortcutUtil
import com.fenroro.connect.utils.ColorUtil
import kotlin.jvm.JvmStatic

class LoginActivity : BaseActivity(), IBaseView {
    /**
     * Built in onCreate from the base activity's dataManager and passed to both login managers, so
     * it must exist before any button is tapped.
     */
    private lateinit var repository: DataRepository
    private lateinit var mFacebookCallbackManager: CallbackManager
    /**
     * Assigned only when the Google button is tapped, so onActivityResult checks isInitialized
     * before using it.
     */
    private lateinit var mGoogleLoginManager: GoogleLoginManager

    lateinit var btnGoogle: ConstraintLayout
    lateinit var btnFb: ConstraintLayout
    lateinit var textFooterContent: TextView
    private lateinit var loginContainer: ViewGroup

    companion object {
        private const val TAG = "LoginActivity"
        const val FORCE_LOG_OUT = "FORCE_LOG_OUT"
        const val FORCE_LOG_OUT_MSG = "FORCE_LOG_OUT_MSG"

        /**
         * Clears the whole task so the login screen is left as the only activity, then finishes
         * the caller; context must be an Activity or the cast throws. Callers put
         * FORCE_LOG_OUT_MSG in the bundle to have a message shown on arrival.
         */
        @JvmStatic
        fun navigateTo(context: Context, bundle: Bundle = Bundle()) {
            val intent = android.content.Intent(context, LoginActivity::class.java)
            intent.putExtras(bundle)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
            (context as Activity).finish()
        }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // The window flags and transparent status bar are set before super.onCreate, and only on
        // Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login_3)


        repository = DataRepository.getInstance(dataManager)

        textFooterContent = findViewById<AppCompatTextView>(R.id.text_footer)

        // Forces left-to-right layout for the login container whatever the device locale is.
        loginContainer = findViewById<ConstraintLayout>(R.id.login_container).apply {
            ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_LTR)
        }

        btnFb = findViewById<ConstraintLayout>(R.id.btn_fb).apply {
            setOnClickListener { onClickFBLogin() }
        }

        btnGoogle = findViewById<ConstraintLayout>(R.id.btn_google).apply {
            setOnClickListener { onClickGoogle() }
        }

        handleIntent()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // handleIntent reads the new intent's message, not the first one's.
        setIntent(intent)
        handleIntent()
    }

    /**
     * Runs from both onCreate and onNewIntent, so each intent gets a new Facebook callback manager
     * and a fresh configuration fetch.
     */
    private fun handleIntent() {
        mFacebookCallbackManager = CallbackManager.Factory.create()

        fetchAppConfiguration()

        // A null extra and an empty string both end as null here, so the dialog appears only for a
        // non-empty message.
        intent.getStringExtra(FORCE_LOG_OUT_MSG)?.let {
            if (!it.isNullOrEmpty()) it else null
        }?.let {
            showAlertDialog(message = it)
        }
    }

    /**
     * The window background takes the primary colour at once; everything else is posted to the
     * container and runs on a later pass of the UI thread.
     */
    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)

        val primaryColorInt = configDetail.primaryColorInt

        window.decorView.setBackgroundColor(primaryColorInt)


        loginContainer.post(object : Runnable {
            override fun run() {
                findViewById<AppCompatImageView>(R.id.img_logo).onBindImage(configDetail.logo)

                // Each tagline is shown only when non-empty; a null or empty value leaves that
                // view untouched.
                configDetail.tagline?.let {
                    if (!it.isNullOrEmpty()) it else null
                }?.let {
                    findViewById<AppCompatTextView>(R.id.text_tagline).run {
                        text = it
                        visibility = View.VISIBLE
                    }
                }

                configDetail.taglineAr?.let {
                    if (!it.isNullOrEmpty()) it else null
                }?.let {
                    findViewById<AppCompatTextView>(R.id.text_tagline_ar).run {
                        text = it
                        visibility = View.VISIBLE
                    }
                }

                // Inside apply, findViewById resolves on btnFb, so the text and icon are looked up
                // within the button, not the whole window.
                btnFb.apply {
                    findViewById<TextView>(R.id.text_fb).setTextColor(primaryColorInt)
                    ImageViewCompat.setImageTintList(
                        findViewById<AppCompatImageView>(R.id.img_fb),
                        ColorStateList.valueOf(primaryColorInt)
                    )
                }


                btnGoogle.apply {
                    findViewById<TextView>(R.id.text_google).setTextColor(primaryColorInt)
                    ImageViewCompat.setImageTintList(
                        findViewById<AppCompatImageView>(R.id.img_google),
                        ColorStateList.valueOf(primaryColorInt)
                    )
                }


                // The text is set as SPANNABLE so the cast to Spannable holds when makeUrlSpan
                // adds a white link over the whole website string. LinkMovementMethod is what
                // delivers taps to that span.
                configDetail.website?.let {
                    if (!it.isNullOrEmpty()) it else null
                }?.let {
                    textFooterContent.run {
                        setText(it, TextView.BufferType.SPANNABLE)
                        movementMethod = LinkMovementMethod.getInstance()
                        ColorUtil.makeUrlSpan(text as Spannable, it, it, Color.WHITE) { url ->
                            openChromeBrowser(url)
                        }
                        visibility = View.VISIBLE
                    }
                }

            }
        })
    }


    /**
     * After the network check, any current Facebook token is logged out so each tap starts a fresh
     * login. The manager is not kept: results reach it through mFacebookCallbackManager in
     * onActivityResult.
     */
    private fun onClickFBLogin() {
        if (!this.isInternetConnected()) {
            toast(getString(R.string.no_network))
            return
        }

        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }

        showProgressDialog(R.string.signing_in)

        FacebookLoginManager(
            this,
            mFacebookCallbackManager,
            dataManager,
            repository,
            compositeDisposable,
            object : ISocialCallBack {
                override fun onSuccessResponse(successMessage: String) {
                    hideProgressDialog()
                    createShortcut()
                    HomeActivity.navigateTo(this@LoginActivity)
                }

                override fun onErrorResponse(e: ApiServiceException) {
                    hideProgressDialog()
                    // Status 503 is treated as the server being unavailable and goes to
                    // offlineMode; any other code, such as 401, shows the error in an alert.
                    if (e.statusCode != 503) {
                        showAlertDialog(
                            message = e.errorMessage
                        )
                    } else {
                        offlineMode(e.errorMessage)
                    }
                }
            })
    }

    /**
     * Mirrors the Facebook flow, but without a token reset and with the manager kept in a field.
     */
    private fun onClickGoogle() {
        if (!this.isInternetConnected()) {
            this.toast(getString(R.string.no_network))
            return
        }

        showProgressDialog(getString(R.string.signing_in))
        // Each tap replaces the previous manager, so only the latest one receives the sign-in
        // result.
        mGoogleLoginManager = GoogleLoginManager(
            this,
            dataManager,
            repository,
            compositeDisposable,
            object : ISocialCallBack {
                override fun onSuccessResponse(successMessage: String) {
                    hideProgressDialog()
                    createShortcut()
                    HomeActivity.navigateTo(this@LoginActivity)
                }

                override fun onErrorResponse(e: ApiServiceException) {
                    hideProgressDialog()
                    // Same split as the Facebook callback: 503 goes to offlineMode, anything else
                    // shows the error message in an alert.
                    if (e.statusCode != 503) {
                        showAlertDialog(
                            message = e.errorMessage
                        )
                    } else {
                        offlineMode(e.errorMessage)
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "####onActivityResult request -> $requestCode - result -> $resultCode")
        when {
            // The Google request code is tested before the Facebook range check, so it takes
            // precedence if the two overlap.
            // A screen made anew while Google's was open has no manager; its result is dropped and
            // the user taps again.
            requestCode == GoogleLoginManager.RC_SIGN_IN -> {
                if (::mGoogleLoginManager.isInitialized) mGoogleLoginManager.onActivityResult(data)
            }

            // Facebook results go to the callback manager made by the latest handleIntent call.
            FacebookSdk.isFacebookRequestCode(requestCode) -> {
                mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Runs on login success before navigating away; app shortcuts are added only on API 25 (N_MR1)
     * and above, and nothing happens on older devices.
     */
    fun createShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            AppShortcutUtil.addAppointmentShortcut(this)
        }
    }
}
