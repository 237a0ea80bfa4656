/*
 * Lists the user's appointments, loads them through MyAppointmentVM and lets the user book a new
 * one or open a video call for a row. Loads start in four places: every onResume, a swipe refresh,
 * a local broadcast with APPOINTMENT_ACTION, and an OK result from the appointment form. All of
 * them end in the userAppointments LiveData. Its observer turns the refresh spinner on or off,
 * puts the rows into the adapter on SUCCESS and shows a snackbar on ERROR. The broadcast receiver
 * is registered in onResume and unregistered in onPause, so it only listens while the fragment is
 * resumed.
 */
package com.fenroro.connect.ui.main.appointment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.view.MenuItem
import java.io.Serializable

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.IncomingCallResponse
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.receiver.MessageReceiver
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.call.VideoChatActivity
import com.fenroro.connect.ui.form.AppointmentFormActivity
import com.fenroro.connect.ui.main.IHomeCallback
import com.fenroro.connect.ui.main.appointment.chat.ChatHistoryActivity
import com.fenroro.connect.utils.LocaleHelper

class MyAppointmentFragment : BaseFragment() {

    private lateinit var listAdapter: MyAppointmentAdapter
    private lateinit var viewModel: MyAppointmentVM

    private lateinit var layoutAppointments: CoordinatorLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var fabAppointment: FloatingActionButton

    private var emptyLayout: TextView? = null
    private lateinit var rvAppointment: RecyclerView
    /**
     * Set in onAttach only when the host context implements IHomeCallback; while it is null, the
     * toolbar drawer setup in onViewCreated is skipped.
     */
    private var iHomeCallback: IHomeCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IHomeCallback) iHomeCallback = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_appointments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A custom factory is needed because MyAppointmentVM takes constructor arguments.
        // ViewModelProvider calls create only when no instance exists yet, while baseView is set
        // again on each view creation. The !! asserts throw if dataManager or baseActivity is null
        // here.
        viewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(aClass: Class<T>): T {
                    return MyAppointmentVM(dataManager!!, baseActivity!!) as T
                }
            }
        ).get(MyAppointmentVM::class.java).also { it.baseView = baseActivity!! }

        layoutAppointments = view.findViewById(R.id.layout_appointments)

        iHomeCallback?.let {
            it.setupDrawerToggle(
                view.findViewById<Toolbar>(R.id.app_toolbar),
                getString(R.string.title_my_appointments),
                baseActivity?.appConfigDetail?.primaryColorInt ?: Color.BLACK
            )
        }

        // Read once from the view's context and applied to both the FAB and the list, so both
        // share one layout direction.
        val isRtl = LocaleHelper.isRtlEnabled(view.context)

        emptyLayout = view.findViewById<AppCompatTextView>(R.id.empty_layout).apply {
            text = getString(R.string.msg_appointment_empty)
        }

        fabAppointment = view.findViewById<FloatingActionButton>(R.id.fab_appointment).apply {
            if (isRtl) {
                ViewCompat.setLayoutDirection(this, View.LAYOUT_DIRECTION_RTL)
            }
            // The form is started with APPOINTMENT_REQ_CODE so that onActivityResult can recognise
            // its result and reload.
            setOnClickListener {
                startActivityForResult(
                    Intent(baseActivity, AppointmentFormActivity::class.java),
                    APPOINTMENT_REQ_CODE
                )
            }
        }

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            // Posting loading first makes the observer show the spinner. Clearing the adapter
            // leaves the list empty until the SUCCESS result fills it again.
            setOnRefreshListener {
                viewModel.userAppointments.value = Resource.loading()
                listAdapter.removeAll()
                viewModel.fetchUserAppointments()
            }
        }

        // Created before the swipe listener can ever fire, so the lateinit listAdapter read inside
        // that listener is already set.
        listAdapter = MyAppointmentAdapter(baseActivity!!, onItemRecyclerListener)

        rvAppointment = view.findViewById<RecyclerView>(R.id.rv_appointment).apply {
            layoutManager = LinearLayoutManager(baseActivity)
            adapter = listAdapter
            if (isRtl) {
                ViewCompat.setLayoutDirection(this, View.LAYOUT_DIRECTION_RTL)
            }
        }

        // The theme colours come from the activity's appConfigDetail. If baseActivity is null, the
        // adapter keeps its own colour defaults and the FAB keeps its layout tint.
        baseActivity?.let {
            listAdapter.primaryColor = it.appConfigDetail.primaryColorInt
            listAdapter.actionColor = it.appConfigDetail.actionColorInt
            fabAppointment.backgroundTintList =
                ColorStateList.valueOf(it.appConfigDetail.actionColorInt)
        }

        // Binding to viewLifecycleOwner removes the observer when the view is destroyed, so a
        // rebuilt view does not collect duplicate observers on the retained view model.
        viewModel.userAppointments.observe(viewLifecycleOwner,
            Observer {
                Log.d(TAG, "####Resource - ${it.status}")
                // The spinner stays on only for LOADING. SUCCESS and ERROR both turn it off.
                setRefreshing(it.status == Status.LOADING)

                if (it.status == Status.SUCCESS) {
                    // data is asserted non-null on SUCCESS; addItems replaces the rows shown.
                    listAdapter.addItems(it.data!!)
                    emptyStateVisibility()
                    snackBar?.dismiss()
                } else if (it.status == Status.ERROR) {
                    // On ERROR the rows already shown stay in place. A null message shows no
                    // snackbar at all.
                    showSnackBar(it.exception?.errorMessage)
                }
            }
        )
    }

    /**
     * Held in a field so that a later SUCCESS can dismiss it; LENGTH_INDEFINITE keeps it on screen
     * until then.
     */
    private var snackBar: Snackbar? = null
    private fun showSnackBar(errorMessage: String?) {
        Log.d(TAG, "####showSnackBar -> $errorMessage")
        // Showing is delayed by 600 ms on the calling thread's looper. The snackbar is anchored to
        // the FAB, and its text view is looked up by the library id and coloured white.
        Handler().postDelayed({
            errorMessage?.let {
                Log.d(TAG, "####errorMessage -> $it")
                snackBar = Snackbar.make(fabAppointment, it, Snackbar.LENGTH_INDEFINITE).apply {
                    view.findViewById<TextView>(R.id.snackbar_text)?.setTextColor(Color.WHITE)
                }
                snackBar?.show()
            }
        }, 600)
    }

    override fun onResume() {
        super.onResume()
        // The spinner is set on directly because this fetch does not post Resource.loading()
        // first, unlike a swipe refresh.
        setRefreshing(true)
        viewModel.fetchUserAppointments()

        val intentFilter = IntentFilter(APPOINTMENT_ACTION)

        // The receiver is created once per fragment instance and reused, so each onResume
        // registers the same object that onPause unregisters.
        if (messageReceiver == null) {
            messageReceiver = MessageReceiver(notificationRefreshListener)
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app process, and only
        // those whose action matches APPOINTMENT_ACTION.
        LocalBroadcastManager.getInstance(requireContext()).apply {
            registerReceiver(messageReceiver!!, intentFilter)
        }
    }

    override fun onPause() {
        super.onPause()
        messageReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    private var messageReceiver: MessageReceiver? = null
    private val notificationRefreshListener = object : MessageReceiver.IMessageRefreshListener {
        // Any broadcast matching APPOINTMENT_ACTION reloads; the SUCCESS result replaces the rows
        // shown.
        override fun refreshInbox(intent: Intent) {
            setRefreshing(true)
            viewModel.fetchUserAppointments()
        }
    }

    /**
     * Handles a tapped row by opening the video call screen for that appointment.
     */
    private val onItemRecyclerListener = object : OnRecyclerViewClickListener<AppointmentDetail> {
        override fun onItemViewClick(
            obj: AppointmentDetail,
            holder: RecyclerView.ViewHolder,
            view: View,
            position: Int
        ) {
            val doctorName = obj.doctor?.fullName
            // The first value joins the doctor's last name and the appointment id. For example,
            // "Lee" and 42 give "Lee42". With a null doctor, Kotlin's string template inserts the
            // text "null", giving "null42".
            val response = IncomingCallResponse(
                "${obj.doctor?.lastName}${obj.id}",
                null,
                obj.id,
                doctorName,
                obj.patientUserName
            )
            val intent = Intent(baseActivity, VideoChatActivity::class.java)
            // The call details travel to VideoChatActivity under this literal extra key.
            intent.putExtra("com.fenroro.connect.CALL_RESPONSE", response)
            startActivity(intent)
        }

        private fun popupMenu(
            obj: AppointmentDetail,
            holder: RecyclerView.ViewHolder,
            view: View,
            position: Int
        ) {
            val menuMap: MutableMap<Int, String> = mutableMapOf()
            if (obj.appointmentStatus?.contains("requested", true) == true) {
                menuMap[R.id.item_cancel] = "Cancel"
            }
            menuMap[R.id.item_conversation] = "View Conversation"
            if (menuMap.isNotEmpty()) {
                PopupMenu(view.context, view).apply {
                    menuMap.entries.forEach {
                        menu.add(
                            0,
                            it.key,
                            0,
                            it.value
                        )
                    }

                    setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            when (item?.itemId) {
                                R.id.item_cancel -> {
                                    listAdapter.removeItemAt(position)
                                }
                                R.id.item_conversation -> {
                                    val intent =
                                        Intent(baseActivity, ChatHistoryActivity::class.java).apply {
                                            putExtra(ChatHistoryActivity.APPOINTMENT_ID, obj.id as Serializable)
                                        }
                                    startActivity(intent)
                                }
                            }
                            return true
                        }
                    })
                    show()
                }
            }
        }
    }

    private fun setRefreshing(refresh: Boolean) {
        swipeRefreshLayout.isRefreshing = refresh
    }

    private fun emptyStateVisibility() {
        // The check runs 200 ms later on the empty view's message queue, so it uses the adapter's
        // item count at that moment: the text is shown when the count is 0 and hidden otherwise.
        emptyLayout?.postDelayed({
            emptyLayout?.isVisible = listAdapter.itemCount == 0
        }, 200)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A reload happens only for this request code with RESULT_OK, so a cancelled form leaves
        // the list untouched. The rows are cleared before fetching, but no loading state is posted
        // here.
        if (requestCode == APPOINTMENT_REQ_CODE && resultCode == Activity.RESULT_OK) {
            listAdapter.removeAll()
            viewModel.fetchUserAppointments()
        }
    }

    companion object {
        /**
         * The request code shared by the FAB launch and onActivityResult.
         */
        const val APPOINTMENT_REQ_CODE = 11
        /**
         * The action string the receiver filter matches; a sender must use exactly this string to
         * trigger a reload.
         */
        const val APPOINTMENT_ACTION = "com.fenroro.connect.appointment"

        private const val TAG = "MyAppointment"
    }
}
