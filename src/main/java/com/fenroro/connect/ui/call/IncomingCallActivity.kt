/*
 * Shows a full-screen incoming-call prompt over the lock screen and turns the user's answer into
 * the next step. onCreate wakes the screen, registers a local call-state receiver and wires the
 * answer and reject areas, then handleIntent reads the call details from the launching intent, as
 * onNewIntent does again for a later intent. Answering opens video chat, rejecting asks the
 * running call service to hang up, and a call-state broadcast or leaving the foreground also
 * closes the prompt, while onDestroy undoes the screen and receiver setup.
 */
package com.fenroro.connect.ui.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenroro.connect.R
import com.fenroro.connect.extension.isMyServiceRunning
import com.fenroro.connect.extension.toast
import com.fenroro.connect.extension.turnScreenOffAndKeyguardOn
import com.fenroro.connect.extension.turnScreenOnAndKeyguardOff
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.pubnub.PubNubManager
import com.fenroro.connect.service.IncomingCallService
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.StyleUtil

class IncomingCallActivity : BaseActivity() {

    private var callUser: String? = null

    private lateinit var localBroadcastManager: LocalBroadcastManager

    private lateinit var pubNubManager: PubNubManager

    private lateinit var textCallerId: TextView

    /**
     * Holds the extras of the last intent that carried a call response, so rejectCall can forward
     * them to the service; only handleIntent assigns it.
     */
    private lateinit var newBundle: Bundle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StyleUtil.statusBarLightMode(this, true)
        // Lets the prompt wake the device and show while it is locked; onDestroy reverses this.
        turnScreenOnAndKeyguardOff()
        window.decorView.setBackgroundColor(Color.parseColor("#26000000"))
        setContentView(R.layout.activity_incoming_call_v2)
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        // Registered through the local manager, so only broadcasts sent inside this app with this
        // action reach the receiver; it is removed in onDestroy.
        localBroadcastManager.registerReceiver(
            callStateReceiver,
            IntentFilter(ACTION_CALL_STATE)
        )
        findViewById<ConstraintLayout>(R.id.layout_answer).setOnClickListener {
            acceptCall()
        }
        findViewById<ConstraintLayout>(R.id.layout_reject).setOnClickListener {
            rejectCall()
        }
        handleIntent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so handleIntent and acceptCall read the newest call's extras
        // instead of the first one.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        val bundle = intent.extras
        if (bundle != null && bundle.containsKey("com.fenroro.connect.CALL_RESPONSE")) {
            newBundle = bundle
            // Without a saved PubNub user name the prompt closes before any caller is shown.
            if (dataManager.sharedPreferenceManager.pnUsername == null) {
                finish()
                return
            }
            pubNubManager = PubNubManager.getInstance(applicationContext)
            val incomingCallResponse = bundle.getParcelable<IncomingCallResponse>("com.fenroro.connect.CALL_RESPONSE")
            textCallerId= findViewById<AppCompatTextView>(R.id.text_caller_id)
            textCallerId.text = incomingCallResponse?.doctorFullName
        } else {
            toast("Something went wrong. Try again")
            finish()
        }
    }

    private fun acceptCall() {
        val callResponse = intent?.extras?.getParcelable<IncomingCallResponse>("com.fenroro.connect.CALL_RESPONSE")
        val intent = Intent(this, VideoChatActivity::class.java).apply {
            putExtra("com.fenroro.connect.CALL_RESPONSE", callResponse!!)
            putExtra("is_answered", true)
            putExtra("dialed", false)
        }
        Log.d(TAG, "####acceptCall - $callUser")

        // Builds the parent stack declared for the video chat activity, so leaving it returns to
        // that parent instead of this finished prompt.
        TaskStackBuilder
            .create(this@IncomingCallActivity)
            .addNextIntentWithParentStack(intent)
            .startActivities()
        finish()
    }

    private fun rejectCall() {
        Log.d(TAG, "####rejectCall - $callUser")
        // The hang-up action is sent only when the call service is already running, so rejecting
        // never starts the service anew.
        if (isMyServiceRunning(IncomingCallService::class.java)) {
            val intentService = Intent(this, IncomingCallService::class.java).apply {
                action = "com.fenroro.connect.HANGUP_SERVICE"
                putExtras(newBundle)
            }
            ContextCompat.startForegroundService(this, intentService)
        }
        finish()
    }

    override fun onStop() {
        super.onStop()
        // Finishes as soon as the prompt is no longer visible, so it never lingers behind other
        // screens.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        turnScreenOffAndKeyguardOn()
        localBroadcastManager.unregisterReceiver(callStateReceiver)
    }

    private val callStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any broadcast with the call-state action closes the prompt, whatever extras it
            // carries.
            finish()
        }
    }

    companion object {
        const val TAG = "IncomingCallActivity"
        const val ACTION_CALL_STATE = "com.fenroro.connect.CALL_STATE"
    }
}
