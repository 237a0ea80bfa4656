/*
 * Shows a splash screen that loads the app configuration, displays its welcome image, then sends
 * the user to login, home or a screen named by the launch extras. onCreate builds SplashViewModel
 * with this activity as its view, observes appConfig and calls fetchAppConfig, which asks for the
 * remote config when online or the stored one when offline and already configured. A delivered
 * config reaches onAppConfigSuccess, which loads the image and schedules navigateTo once Glide
 * reports either outcome. Failures arrive through the two onAppConfigFailure overloads: before the
 * first successful config they offer a retry, and afterwards they route on. navigateToHome reads
 * the "nav_to" and call extras to pick the target screen and the back stack it builds.
 */
package com.fenroro.connect.ui.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenroro.connect.R
import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.preferences.AppPrefManager
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.call.VideoChatActivity
import com.fenroro.connect.ui.login.LoginActivityV2
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.ui.main.me.ViewReplyActivity
import com.fenroro.connect.ui.notification.NotificationActivity
import com.fenroro.connect.ui.notification.detail.NotificationDetailActivity

class SplashActivity : BaseActivity(), SplashView {

    /**
     * Assigned in onCreate before fetchAppConfig runs; every fetch goes through it.
     */
    lateinit var splashViewModel: SplashViewModel
    lateinit var progressBar: ProgressBar

    companion object {
        const val TAG = "SplashActivity"
        /**
         * The context must be an Activity, since it is finished right after the start.
         */
        @JvmStatic
        fun navigateTo(context: Context) {
            val intent = Intent(context, SplashActivity::class.java)
            // NEW_TASK together with CLEAR_TASK empties the task, so the splash screen becomes its
            // only activity.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
            (context as Activity).finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Log.d(TAG, "Dimension Value: ${getString(R.string.dimen_value)}")
        // The factory runs only when no SplashViewModel is stored for this activity. After a
        // configuration change the stored one is returned, so `also` resets baseView to the new
        // activity each time.
        splashViewModel = ViewModelProvider(
            this,
            VMFactory.create {
                SplashViewModel(
                    dataManager,
                    this
                )
            }
        ).get(SplashViewModel::class.java).also { it.baseView = this }

        progressBar = findViewById(R.id.progress_bar)
        // progressTintList needs API 21, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.progressTintList = ColorStateList.valueOf(Color.WHITE)
        }
        progressBar.visibility = View.VISIBLE
        // LiveData delivers only while this activity is at least started. Remote and local results
        // both reach the screen here, not through a direct call.
        splashViewModel.appConfig.observe(this, Observer {
            onAppConfigSuccess(it)
        })

        fetchAppConfig()
    }

    override fun onAppConfigSuccess(appConfigDetail: AppConfigDetail) {
        // Set before the status check, so an inactive config still counts as configured for later
        // offline starts.
        AppPrefManager.getInstance(applicationContext).isAppConfigured = true
        // Only a status of exactly 0 counts as inactive. For example, a status of 1 or null loads
        // the image, while 0 goes to offlineMode.
        if (appConfigDetail.status == null || appConfigDetail.status != 0) {

            // Both listener callbacks call navigateTo, so leaving the screen does not depend on
            // the image loading.
            Glide.with(this).asBitmap().load(appConfigDetail.welcomeScreenImage)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Bitmap>,
                                isFirstResource: Boolean
                        ): Boolean {
                            Log.e(TAG, "####onLoadFailed ${e?.message}")


                            navigateTo()

                            // Returning false lets Glide still apply its usual failure handling to
                            // the target.
                            return false
                        }

                        override fun onResourceReady(
                                resource: Bitmap,
                                model: Any,
                                target: Target<Bitmap>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                        ): Boolean {
                            Log.i(TAG, "####onResourceReady")


                            navigateTo()


                            // Returning false lets Glide still place the bitmap into img_bg, so it
                            // shows during the delay.
                            return false

                        }
                    }).into(findViewById<AppCompatImageView>(R.id.img_bg))
        } else {
            offlineMode("App status is in-active. Please contact administrator")
        }
    }

    private fun navigateTo(){
        // The 1500 ms delay keeps the welcome image on screen before leaving. A screen that was
        // left or made anew in the meantime goes nowhere.
        Handler().postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            // Login state is read when the delay ends, not when it is scheduled.
            if (dataManager.sharedPreferenceManager.isUserLoggedIn) {
                navigateToHome()
            } else {
                navigateToLogin()
            }
        }, 1500)
    }

    /**
     * A 503 shows offline mode with the server message. Any other code shows a retry dialog before
     * the first successful config, and after that goes straight to home or login without loading
     * the stored config.
     */
    override fun onAppConfigFailure(apiException: ApiServiceException) {
        if (apiException.statusCode == 503) {
            offlineMode(apiException.errorMessage)
        } else {
            if (!isAppConfigured()) {
                val alertDialog = AlertDialog.Builder(this)
                    .setMessage(apiException.errorMessage)
                    .setPositiveButton(
                        R.string.retry
                    ) { _, _ -> fetchAppConfig() }
                    .setNegativeButton(R.string.cancel) { _, _ -> finish() }
                    .create()
                // Both flags together mean neither back nor an outside tap closes the dialog, so
                // the user must pick retry or cancel.
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
            } else {
                if (dataManager.sharedPreferenceManager.isUserLoggedIn) {
                    navigateToHome()
                } else {
                    navigateToLogin()
                }
            }
        }
    }

    /**
     * Same handling as the non-503 branch of the exception overload, with no status check.
     */
    override fun onAppConfigFailure(message: String) {
        if (!isAppConfigured()) {
            val alertDialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(
                    R.string.retry
                ) { _, _ -> fetchAppConfig() }
                .setNegativeButton(R.string.cancel) { _, _ -> finish() }
                .create()
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        } else {
            if (dataManager.sharedPreferenceManager.isUserLoggedIn) {
                navigateToHome()
            } else {
                navigateToLogin()
            }
        }
    }

    /**
     * Online always means a remote fetch. Offline with a stored config reads it locally. Offline
     * on first run shows a dialog whose retry calls this method again.
     */
    private fun fetchAppConfig() {

        if (isNetworkConnected()) {
            splashViewModel.fetchRemoteAppConfig()
        } else {
            if (isAppConfigured()) {
                splashViewModel.fetchLocalAppConfig()
            } else {
                val alertDialog = AlertDialog.Builder(this)
                    .setMessage(R.string.no_network)
                    .setPositiveButton(
                        R.string.retry
                    ) { _, _ -> fetchAppConfig() }
                    .setNegativeButton(R.string.cancel) { _, _ -> finish() }
                    .create()
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
            }
        }
    }

    override fun progressBarVisibility(visible: Boolean) {
        // GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun isAppConfigured(): Boolean {
        // Reads the flag written in onAppConfigSuccess.
        return AppPrefManager.getInstance(applicationContext).isAppConfigured
    }

    override fun navigateToLogin() {
        LoginActivityV2.navigateTo(this)
    }

    override fun navigateToHome() {
        // Checked again because the failure paths also call this method. Precedence: a "nav_to"
        // extra first, then an "appointment_message_id" key, then plain home; a logged-out user
        // goes to login.
        if (dataManager.sharedPreferenceManager.isUserLoggedIn)
            if (intent?.extras?.getString(
                    "nav_to",
                    null
                ) != null
            ) {
                val navFlag = intent?.extras?.getString(
                    "nav_to",
                    null
                )
                // For example, "Question" opens ViewReplyActivity, while an unknown value such as
                // "Other" falls through to HomeActivity.
                when (navFlag) {
                    "Notification" -> navigateToNotification(navFlag)
                    "Appointment" -> navigateToAppointment(navFlag)
                    "Question" -> navigateToMessage(navFlag)
                    else -> HomeActivity.navigateTo(this)
                }
            } else if (intent?.extras?.containsKey("appointment_message_id") == true) {
                val msgUUID = intent?.extras?.getString("msg_uuid")
                // A missing "appointment_id" gives null.
                val appointmentId: Int? = when {
                    intent?.extras?.getString("appointment_id") != null -> intent?.extras?.getString(
                        "appointment_id"
                    )?.toInt()
                    else -> null
                }
                val callResponse = IncomingCallResponse(
                    msgUUID,
                    appointmentId = appointmentId,
                    doctorFullName = intent?.extras?.getString("doctor_fullname"),
                    userName = dataManager.sharedPreferenceManager.pnUsername
                )
                val callIntent = Intent(this, VideoChatActivity::class.java)
                callIntent.putExtra("com.fenroro.connect.CALL_RESPONSE", callResponse)
                // The call screen starts above its declared parent activities, so back leads into
                // the app rather than out of it; finish then removes the splash screen.
                TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(callIntent)
                    .startActivities()
                finish()
            } else {
                HomeActivity.navigateTo(this)
            }
        else {
            LoginActivityV2.navigateTo(this)
        }
    }

    private fun navigateToAppointment(navFlag: String) {
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("nav_to", navFlag)
        // Read with get and a safe cast, so a non-string "id" is passed on as null.
        intent.putExtra("id", getIntent()?.extras?.get("id") as? String)
        startActivity(intent)
        finish()
    }


    private fun navigateToMessage(navFlag: String) {
        val intentActivity = Intent(this, ViewReplyActivity::class.java)
        intentActivity.putExtra("nav_to", navFlag)
        val id = getIntent()?.extras?.getString("id")
        intentActivity.putExtra("id", id)
        // A missing or non-numeric id gives 0. For example, "42" becomes 42 and "abc" becomes 0.
        intentActivity.putExtra(ViewReplyActivity.MESSAGE_ID, id?.toIntOrNull() ?: 0)
        TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(intentActivity)
            .startActivities()
        finish()
    }

    private fun navigateToNotification(navFlag: String) {

        // A missing id gives 0 through the elvis operator; a non-numeric one, such as "x", throws
        // and is caught as 0.
        val id = try {
            intent?.extras?.getString(
                "id",
                null
            )?.toInt() ?: 0

        } catch (e: Exception) {
            0
        }

        val intentActivity = Intent(this, NotificationActivity::class.java)
        intentActivity.putExtra("nav_to", navFlag)

        // This local `intent` shadows the activity's own intent, which is why the id is read
        // above.
        val intent = Intent(this, NotificationDetailActivity::class.java)
        intent.putExtra("notification_id", id)

        // The stack is NotificationActivity's parents, then NotificationActivity, then the detail
        // screen on top, so back from the detail returns to the list.
        TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(intentActivity)
            .addNextIntent(intent)
            .startActivities()
        finish()
    }
}
