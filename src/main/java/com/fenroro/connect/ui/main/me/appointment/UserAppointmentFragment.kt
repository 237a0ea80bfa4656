/*
 * Shows the user's appointments in a swipe-to-refresh list backed by UserViewModel. A reload
 * starts on first view, on a pull, on a local appointment broadcast and when a screen opened with
 * APPOINTMENT_REQ_CODE returns RESULT_OK. Each path calls fetchUserAppointments, and LiveData
 * observers then stop the spinner, hand the items to the adapter and toggle the empty-state text.
 * The view model must be built in onCreateView before onViewCreated observes it. The broadcast
 * receiver is registered only between onResume and onPause.
 */
package com.fenroro.connect.ui.main.me.appointment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenroro.connect.R
import com.fenroro.connect.receiver.MessageReceiver
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.ui.main.me.MeFragment
import com.fenroro.connect.ui.main.me.UserViewModel
import com.fenroro.connect.utils.LocaleHelper

class UserAppointmentFragment : BaseFragment() {

    private lateinit var mViewModel: UserViewModel

    private var emptyLayout: TextView? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var rvAppointment: RecyclerView
    private lateinit var listAdapter: UserAppointmentAdapter


    private var homePageActivity: HomeActivity? = null

    //Broadcast receiver variables
    private var messageReceiver: MessageReceiver? = null


    /**
     * Broadcast receiver callback that reloads the appointments when an appointment broadcast arrives
     */
    private val notificationRefreshListener = object : MessageReceiver.IMessageRefreshListener {
        // Called for broadcasts matching APPOINTMENT_ACTION while the fragment is resumed; the
        // fetched items replace those shown.
        override fun refreshInbox(intent: Intent) {
            setRefreshing(true)
            mViewModel.fetchUserAppointments()
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        
        if (context is HomeActivity) {
            homePageActivity = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // The factory's `!!` throws if dataManager or baseActivity is null, so the fragment must
        // be attached to a host that supplies both. The view model is scoped to this fragment and
        // can outlive a recreated view, so baseView is set again on every onCreateView.
        mViewModel = ViewModelProvider(
                this,
                object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(aClass: Class<T>): T =
                            UserViewModel(dataManager!!, baseActivity!!) as T
                }
        )
                .get(UserViewModel::class.java).also { it.baseView = baseActivity!! }

        return inflater.inflate(R.layout.fragment_user_appointment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // The flag comes from the locale helper and is used only to force the list's layout
        // direction to right-to-left.
        val isRtl = LocaleHelper.isRtlEnabled(view.context)

        emptyLayout = requireView().findViewById<AppCompatTextView>(R.id.empty_layout).apply {
            text = getString(R.string.msg_appointment_empty)
        }

        swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setOnRefreshListener {
                // The shown items are cleared before the fetch, so the list stays empty until new
                // data or an error arrives.
                listAdapter.removeAll()
                mViewModel.fetchUserAppointments()
            }
        }


        listAdapter = UserAppointmentAdapter(baseActivity!!, null)
        rvAppointment = requireView().findViewById<RecyclerView>(R.id.rv_appointment).apply {
            layoutManager = LinearLayoutManager(baseActivity)
            adapter = listAdapter
            if (isRtl) {
                ViewCompat.setLayoutDirection(this, View.LAYOUT_DIRECTION_RTL)
            }
        }

        // The colours from the host's app config are copied to the adapter before any data is
        // bound.
        baseActivity?.let {
            listAdapter.primaryColor = it.appConfigDetail.primaryColorInt
            listAdapter.actionColor = it.appConfigDetail.actionColorInt
        }

        mViewModel.userDetails.observe(viewLifecycleOwner, Observer {
            (parentFragment as? MeFragment)?.refreshUserDetails(it)
        })

        mViewModel.userAppointments.observe(viewLifecycleOwner, Observer {
            // The update is posted to the RecyclerView's message queue rather than run directly
            // inside the observer callback.
            rvAppointment.post {
                setRefreshing(false)
                // addItems replaces the items, so every refresh shows each appointment once.
                listAdapter.addItems(it)
                emptyStateVisibility()
            }
        })

        // Errors only stop the spinner and re-check the empty state; the message itself is not
        // shown here.
        mViewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            setRefreshing(false)
            emptyStateVisibility()
        })

        // This runs on every view creation, so returning to the fragment after its view is
        // destroyed reloads the list.
        setRefreshing(true)
        mViewModel.fetchUserAppointments()
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(APPOINTMENT_ACTION)
        // One receiver instance is created lazily and reused across resume cycles.
        if (messageReceiver == null) {
            messageReceiver = MessageReceiver(notificationRefreshListener)
        }
        //Register the local broadcast notification
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(messageReceiver!!, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the registration in onResume, so broadcasts are handled
        // only while the fragment is resumed.
        messageReceiver?.let {
            //unregister notification broadcast listener
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    fun setRefreshing(refresh: Boolean) {
        swipeRefreshLayout.isRefreshing = refresh
    }

    fun emptyStateVisibility() {
        // The 200 ms delay means itemCount is read after the posted adapter update. For example,
        // after a pull clears the list and the fetch fails, the count is 0 and the empty text
        // becomes visible.
        emptyLayout?.postDelayed({
            emptyLayout?.isVisible = listAdapter.itemCount == 0
        }, 200)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 11 combined with RESULT_OK reloads; cancelled results and other codes
        // leave the list as it is.
        if (requestCode == APPOINTMENT_REQ_CODE && resultCode == Activity.RESULT_OK) {
            listAdapter.removeAll()
            mViewModel.fetchUserAppointments()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                UserAppointmentFragment().apply {
                    arguments = Bundle().apply {}
                }

        private const val TAG = "UserAppointment"
        /**
         * A broadcast reaches this fragment only if its intent action equals this string exactly.
         */
        const val APPOINTMENT_ACTION = "com.fenroro.connect.appointment"
        const val APPOINTMENT_REQ_CODE = 11
    }
}
