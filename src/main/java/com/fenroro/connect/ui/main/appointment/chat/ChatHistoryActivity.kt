/*
 * Shows the message history of one appointment as a chat list with pull-to-refresh. onCreate reads
 * the appointment id from the intent, builds the view model, wires the refresh gesture and the
 * list, and then starts the first fetch. Every outcome comes back through the view model's
 * appointmentMessages LiveData, whose observer drives the spinner, the list contents, the empty
 * label and the error snackbar. A refresh posts a loading state, empties the adapter and fetches
 * again, so old and new rows never mix.
 */
package com.fenroro.connect.ui.main.appointment.chat

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.fenroro.connect.R
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.LocaleHelper
import com.fenroro.connect.utils.StyleUtil

class ChatHistoryActivity : BaseActivity() {

    private lateinit var viewModel: AppointmentMessageVM
    private lateinit var messageContainer: ConstraintLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var listAdapter: ChatAdapter

    private lateinit var rvMessages: RecyclerView
    private var snackBar: Snackbar? = null
    /**
     * Zero means no appointment was passed; onCreate closes the screen in that case.
     */
    private var appointmentId: Int = 0
    private var emptyLayout: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_history)
        StyleUtil.statusBarLightMode(this, true)

        val extras = intent.extras
        // A missing bundle and a missing key both fall back to 0.
        appointmentId = extras?.getInt(APPOINTMENT_ID, 0) ?: 0
        val doctorName = extras?.getString(DOCTOR_NAME)

        if (appointmentId == 0) {
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpToolbar(toolbar)
        // through the activity: the action bar would put the activity's own title over the toolbar's
        title = doctorName

        // A model kept across a configuration change is handed this activity in place of the old one.
        viewModel = ViewModelProvider(this, VMFactory.create {
            AppointmentMessageVM(dataManager, this)
        }).get(AppointmentMessageVM::class.java).also { it.baseView = this }

        val isRtlEnabled = LocaleHelper.isRtlEnabled(this)

        messageContainer = findViewById(R.id.message_container)
        emptyLayout = findViewById(R.id.empty_layout)
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setOnRefreshListener {
                // The loading value reaches the observer first, so the spinner stays on and no
                // stale list is drawn before the new result arrives.
                viewModel.appointmentMessages.value = Resource.loading()
                listAdapter.removeAll()
                viewModel.fetchAppointmentMessages(appointmentId)
            }
        }

        // The refresh listener above reads this adapter only when the user pulls, which is after
        // this assignment.
        listAdapter = ChatAdapter(this@ChatHistoryActivity, null).apply { primaryColor = this@ChatHistoryActivity.primaryColor }
        rvMessages = findViewById<RecyclerView>(R.id.rv_messages).apply {
            // reverseLayout true places the first adapter item at the bottom and stacks the others
            // upward, as a chat would.
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
            adapter = listAdapter
            if (isRtlEnabled) ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_RTL)
        }

        // The observer is registered before the fetch below, so even a result delivered at once is
        // seen.
        viewModel.appointmentMessages.observe(this, Observer {
            Log.d(TAG, "####Resource - ${it.status}")
            // Every status other than LOADING stops the spinner, including ERROR.
            setRefreshing(it.status == Status.LOADING)

            if (it.status == Status.SUCCESS) {
                // A SUCCESS resource is assumed to carry data; a null payload would throw here. The
                // list is replaced, as a kept result and a fresh fetch both arrive after recreation.
                listAdapter.addItems(it.data!!.toMutableList())
                emptyStateVisibility()
                snackBar?.dismiss()
            } else if (it.status == Status.ERROR) {
                emptyStateVisibility()
                // A null message leaves the error without a snackbar, though the empty label is
                // still updated.
                showSnackBar(it.exception?.errorMessage)
            }
        })

        setRefreshing(true)
        viewModel.fetchAppointmentMessages(appointmentId)
    }

    private fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }

    private fun showSnackBar(errorMessage: String?) {
        Log.d(TAG, "####showSnackBar -> $errorMessage")
        // After 600 ms the snackbar is built; it is indefinite, so it stays until the next SUCCESS
        // dismisses the instance kept in snackBar.
        Handler().postDelayed({
            if (errorMessage != null) {
                Log.d(TAG, "####errorMessage -> $errorMessage")
                snackBar =
                    Snackbar.make(messageContainer, errorMessage, Snackbar.LENGTH_INDEFINITE)
                        .apply {
                            // The safe call leaves the default text colour if the Material text
                            // view id is not found.
                            view.findViewById<TextView>(R.id.snackbar_text)
                                ?.setTextColor(Color.WHITE)
                        }
                snackBar?.show()
            }
        }, 600)
    }


    private fun emptyStateVisibility() {
        // itemCount is read 200 ms later, so the label shows only if the list is still empty then.
        emptyLayout?.postDelayed({
            emptyLayout?.isVisible = listAdapter.itemCount == 0
        }, 200)
    }

    companion object {
        const val TAG = "ChatHistoryActivity"
        const val APPOINTMENT_ID: String = "appointment_id"
        const val DOCTOR_NAME: String = "doctor_name"
    }

}
