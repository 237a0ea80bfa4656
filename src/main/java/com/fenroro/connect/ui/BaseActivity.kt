/*
 * Base screen for the app's activities. While resumed, it listens for network changes and, when a
 * network becomes available for a logged-in user, resubscribes the stored PubNub username through
 * the application. It keeps the app configuration detail, which is restored from saved state or
 * loaded from the local database. It also gives subclasses the IBaseView UI helpers: toasts, one
 * shared progress dialog and an info dialog. onCreate must run before anything reads dataManager,
 * and forceLogOut does its cleanup on a worker thread before returning to login.
 */
package com.fenroro.connect.ui

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.push.PNPushRemoveAllChannelsResult
import com.fenroro.connect.R
import com.fenroro.connect.application.MyApplication
import com.fenroro.connect.dao.DataManager
import com.fenroro.connect.dao.IDataManager
import com.fenroro.connect.extension.isInternetConnected
import com.fenroro.connect.extension.toast
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.master.LoggedInMode
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.preferences.AppPrefManager
import com.fenroro.connect.ui.login.LoginActivityV2
import com.fenroro.connect.ui.splash.SplashActivity
import com.fenroro.connect.utils.AppShortcutUtil
import com.fenroro.connect.utils.LocaleHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

private const val TAG = "BaseActivity"

abstract class BaseActivity : AppCompatActivity(), IBaseView {

    /**
     * Read lazily on first access, so touching it before onCreate assigns dataManager throws an
     * uninitialized lateinit error.
     */
    val primaryColor by lazy { dataManager.sharedPreferenceManager.primaryColor }

    val actionColor by lazy { dataManager.sharedPreferenceManager.actionColor }

    private var dialog: ProgressDialog? = null
    /**
     * Backing field for appConfigDetail; null until initAppConfiguration runs or onCreate restores
     * it from a saved bundle.
     */
    private var mAppConfigDetail: AppConfigDetail? = null

    lateinit var dataManager: IDataManager
        protected set
    /**
     * Read once in onCreate and never refreshed, so a login or logout during this activity's life
     * does not change whether onNetworkConnectState resubscribes.
     */
    private var userLoggedIn: Boolean = false

    /**
     * Collects subscriptions such as the one from fetchAppConfiguration so that onDestroy can
     * cancel them together.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * Throws a NullPointerException if read before initAppConfiguration or state restoration has
     * set the backing field.
     */
    val appConfigDetail: AppConfigDetail
        get() = mAppConfigDetail!!

    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Used for [Build.VERSION_CODES.LOLLIPOP] and above
     **/
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {

            // A false state only gets logged by onNetworkConnectState; nothing is unsubscribed
            // here.
            override fun onLost(network: Network) {
                super.onLost(network)
                Log.d(TAG, "onLost - $network")
                onNetworkConnectState(false)
            }

            // With the Lollipop-to-M listening request this can fire once per matching network, so
            // the subscribe call may repeat.
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                Log.d(TAG, "onAvailable - $network")
                onNetworkConnectState(true)
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                Log.d(TAG, "onLosing - $network, $maxMsToLive")
            }

            override fun onUnavailable() {
                super.onUnavailable()
                Log.d(TAG, "onUnavailable")
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
                Log.d(TAG, "onBlockedStatusChanged $network, $blocked")
            }
        }

    /**
     * Broadcast path for devices below Lollipop; the state comes from the isInternetConnected
     * extension rather than from the broadcast's extras.
     */
    private val networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onNetworkConnectState(context.isInternetConnected())
        }
    }

    /**
     * the network connection change callback
     * @param newState if [true] it is connected otherwise network is disconnected or unknown
     */
    private fun onNetworkConnectState(newState: Boolean) {
        // Network callbacks arrive on a thread managed by ConnectivityManager, not the main
        // thread, so the check and subscribe are serialized on this activity.
        synchronized(this) {
            Log.d(TAG, "onNetworkConnectionState - $newState")
            // Only a connect event with a logged-in user acts; for example, onAvailable with
            // userLoggedIn false does nothing, and a null pnUsername skips the subscribe.
            if (newState && userLoggedIn) {
                val userName = dataManager.sharedPreferenceManager.pnUsername
                Log.d(TAG, "pnUsername - $userName")
                if (userName != null) (applicationContext as MyApplication).subscribeChannel(userName)
            }
        }
    }

    private fun lollipopNetworkRequest() {
        // The built request matches a network with any of the three transport types, and the
        // callback is reported for each matching network.
        with(NetworkRequest.Builder()) {
            addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            connectivityManager.registerNetworkCallback(build(), networkCallback)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        LocaleHelper.onAttach(applicationContext)
        super.onCreate(savedInstanceState)

        // Assigned here because onResume and onPause use it, and they always run after onCreate.
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        dataManager = DataManager.getInstance(applicationContext)
        userLoggedIn = dataManager.sharedPreferenceManager.isUserLoggedIn
        // Reads the key written by onSaveInstanceState, so a recreated activity has
        // appConfigDetail without fetching it again.
        savedInstanceState?.let { bundle ->
            bundle.takeIf { it.containsKey("APP_CONFIG") }?.let {
                mAppConfigDetail = it.getParcelable("APP_CONFIG")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written while the config is unset; onCreate's containsKey check then leaves
        // the field null.
        mAppConfigDetail?.let { detail ->
            outState.putParcelable("APP_CONFIG", detail)
        }
    }

    override fun onResume() {
        super.onResume()
        // @TODO confirm this callback is executed one time when network is changed.
        when {
            // On N and above the default-network callback reports only the system default network;
            // on Lollipop to M a listening callback for cellular, Wi-Fi or Ethernet is used, and
            // older devices fall back to the connectivity broadcast.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                // Registered on every resume and removed in onPause, so the single callback object
                // is never registered twice at once.
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                lollipopNetworkRequest()
            }
            else -> {
                registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        when {
            // Covers both the N-and-above and the Lollipop-to-M branches of onResume, since both
            // registered the same networkCallback.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }
            else -> {
                unregisterReceiver(networkReceiver)
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.onAttach(this)
    }

    /**
     * Called if the app config is available
     * For Example: App primary and action color, logo and splash screen images, app terms and privacy policy, etc.
     */
    @CallSuper
    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        // Marked CallSuper: an override that skips super leaves the backing field null, and
        // appConfigDetail then throws.
        mAppConfigDetail = configDetail
    }

    /**
     * The DAO query runs on the io scheduler and is delivered on the main thread; on error the
     * isAppConfigured flag is cleared and the app returns to SplashActivity.
     */
    fun fetchAppConfiguration() {
        dataManager.appDatabase.appDao()
            .getAppConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { detail ->
                initAppConfiguration(detail)
                }, {
                    AppPrefManager.getInstance(applicationContext).isAppConfigured = false
                    SplashActivity.navigateTo(this)
                }).apply {
                    // Added so onDestroy disposes it if the query is still running when the
                    // activity ends.
                    compositeDisposable.add(this)
                }
    }

    protected fun setUpToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun showToast(message: Int, duration: Int) {
        // getString throws for an unknown resource id; the exception is printed and no toast is
        // shown.
        runOnUiThread {
            try {
                getString(message)?.let {
                    toast(it,duration)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun showToast(message: String, duration: Int) {
        runOnUiThread { toast(message, duration) }
    }

    override fun showProgressDialog(message: String?) {
        runOnUiThread {
            // Only one dialog is kept: if one is showing, just its message changes; otherwise a
            // new non-cancelable dialog is built. A null or empty message falls back to
            // R.string.loading.
            if (dialog == null || !dialog!!.isShowing) {
                dialog = ProgressDialog(this)
                dialog!!.setMessage(if (message.isNullOrEmpty()) getString(R.string.loading) else message)
                dialog!!.setCancelable(false)
                dialog!!.setCanceledOnTouchOutside(false)
            } else {
                dialog!!.setMessage(if (message.isNullOrEmpty()) getString(R.string.loading) else message)
                return@runOnUiThread
            }
            dialog!!.show()
        }
    }

    override fun showProgressDialog(messageId: Int) {
        runOnUiThread {
            var title: String?
            try {
                title = getString(messageId)
            } catch (e: Exception) {
                // An unknown resource id becomes this fixed text instead of throwing; because this
                // already runs on the UI thread, the nested runOnUiThread in showProgressDialog
                // runs at once.
                title = "Unknown error message"
            }

            showProgressDialog(title)
        }
    }

    override fun hideProgressDialog() {
        // Unlike the show methods, this is not posted to the UI thread; clearing the reference
        // makes the next show build a fresh dialog.
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
        dialog = null
    }

    override fun showInfoDialog(message: String) {
        // Skipped while the activity is finishing, so no dialog is shown over a closing screen.
        if (isFinishing) return
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle("Info")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()
        alertDialog.apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }.show()
    }

    override fun isNetworkConnected(): Boolean {
        return isInternetConnected()
    }

    override fun forceLogOut(message: String?) {
        showProgressDialog(R.string.signing_out)
        // App shortcut removal is only called on API 25 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            AppShortcutUtil.removeAllShortcuts(this)
        }
        // Cleanup runs off the main thread; any exception in the outer block is sent to
        // Crashlytics, and navigation to login still happens afterwards.
        Thread(Runnable {
            try {
                (applicationContext as MyApplication).unsubscribeAll()
                with(dataManager.sharedPreferenceManager) {
                    // Sign out from google if the user logged in with google.
                    if (getUserLoggedInMode() == LoggedInMode.GOOGLE.type) {
                        signOut()
                    } else if (getUserLoggedInMode() == LoggedInMode.FB.type) {
                        // Sign out from facebook if the user logged in with facebook.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut()
                        }
                    }
                    logOut()
                    isNotificationRegistered = false

                    // deleteInstanceId is a blocking call, which is one reason this work is on a
                    // worker thread.
                    FirebaseInstanceId.getInstance().deleteInstanceId()

                    dataManager.appDatabase.userDao().clearRecords()
                    // Inner try, so a PubNub failure is only printed and does not skip the rest or
                    // reach Crashlytics; the async result is only logged.
                    try {
                        dataManager.pubNubManager.pubNub
                            .removeAllPushNotificationsFromDeviceWithPushToken()
                            .pushType(PNPushType.FCM)
                            .deviceId(fcmToken)
                            .async(object : PNCallback<PNPushRemoveAllChannelsResult> {
                                override fun onResponse(
                                    result: PNPushRemoveAllChannelsResult?,
                                    status: PNStatus
                                ) {
                                    Log.d(
                                        TAG,
                                        "removeAllPushNotificationsFromDeviceWithPushToken $result - $status"
                                    )
                                }
                            })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
            // Runs after cleanup whether it succeeded or failed.
            runOnUiThread {
                hideProgressDialog()
                val bundle = Bundle()

                // Example: a null message gives an empty bundle and a normal login screen, while
                // "Session expired" sets FORCE_LOG_OUT and passes the text under
                // FORCE_LOG_OUT_MSG.
                if (!message.isNullOrEmpty()) {
                    bundle.putBoolean("FORCE_LOG_OUT", true)
                    bundle.putString("FORCE_LOG_OUT_MSG", message)
                }
                LoginActivityV2.navigateTo(this, bundle)
            }
        }).start()
    }

    /**
     * Builds a client with default sign-in options plus email; the outcome is only logged, and
     * forceLogOut does not wait for it.
     */
    fun signOut() {
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        googleSignInClient.signOut()
            .addOnCompleteListener { task ->
                Log.d(TAG, "SignOut Success - ${task.isSuccessful}")
            }
            .addOnFailureListener { Log.d(TAG, "FailureListener - ${it.message}") }
    }

    override fun offlineMode(message: String?) {
        // The message argument is not used; the offline screen opens either way.
        OfflineActivity.navigateTo(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // The toolbar's up arrow, enabled in setUpToolbar, behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // A progress dialog still showing would leak its window with this activity.
        hideProgressDialog()
        super.onDestroy()
        // The isDisposed check skips disposing a second time if it was already disposed.
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
    }
}
