/*
 * Lists the user's questions from UserViewModel in a swipe-to-refresh RecyclerView and opens
 * ViewReplyActivity for a tapped question. A reload via fetchUserQuestions starts on first view
 * creation, on pull-to-refresh, on a MESSAGE_ACTION local broadcast while resumed, and on an OK
 * result from the reply screen. Each reload shows the spinner, and either userMessages or
 * errorMessage emitting stops it and re-checks the empty text. The ViewModel must exist from
 * onCreateView before onViewCreated observes it.
 */
package com.fenroro.connect.ui.main.me.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenroro.connect.R
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.message.MessageDetail
import com.fenroro.connect.receiver.MessageReceiver
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.ui.main.me.UserViewModel
import com.fenroro.connect.ui.main.me.ViewReplyActivity
import com.fenroro.connect.utils.LocaleHelper

class UserQuestionFragment : BaseFragment() {

    /**
     * Scoped to this fragment by ViewModelProvider(this), so it outlives view recreation while the
     * fragment lives.
     */
    private lateinit var mViewModel: UserViewModel

    private lateinit var listAdapter: UserMessageAdapter
    private lateinit var rvAppointment: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var emptyLayout: TextView? = null
    private var homePageActivity: HomeActivity? = null

    private val mClickListener: OnRecyclerViewClickListener<MessageDetail> =
        object : OnRecyclerViewClickListener<MessageDetail> {
            override fun onItemViewClick(
                obj: MessageDetail,
                holder: RecyclerView.ViewHolder,
                view: View,
                position: Int
            ) {

                // When offline, an alert replaces navigation. If baseActivity is null, null ==
                // false is false, so the check is skipped.
                if (baseActivity?.isNetworkConnected() == false) {
                    baseActivity?.showAlertDialog(message = getString(R.string.msg_no_connection))
                    return
                }

                val questionIntent = Intent(baseActivity, ViewReplyActivity::class.java)
                questionIntent.putExtra(ViewReplyActivity.MESSAGE_ID, obj.id)
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult under QUESTION_REQ_CODE.
                this@UserQuestionFragment.startActivityForResult(
                    questionIntent,
                    QUESTION_REQ_CODE
                )
            }

        }

    private val notificationRefreshListener = object : MessageReceiver.IMessageRefreshListener {
        override fun refreshInbox(intent: Intent) {
            // Unlike pull-to-refresh, this reload does not clear the adapter first, so the current
            // rows stay visible until new data arrives.
            setRefreshing(true)
            //Reload the questions
            mViewModel.fetchUserQuestions()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other host leaves homePageActivity null.
        if (context is HomeActivity) {
            homePageActivity = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The factory lambda runs only when no UserViewModel exists yet for this fragment;
        // baseView is reassigned on each call so it tracks the current activity. Both dataManager
        // and baseActivity must be non-null here or !! throws.
        mViewModel = ViewModelProvider(this, VMFactory {
            UserViewModel(dataManager!!, baseActivity!!)
        }).get(UserViewModel::class.java).also { it.baseView = baseActivity!! }

        return inflater.inflate(R.layout.fragment_user_appointment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val isRtl = LocaleHelper.isRtlEnabled(view.context)

        emptyLayout = view.findViewById(R.id.empty_layout)
        emptyLayout?.text = getString(R.string.msg_question_empty)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        // The list is emptied before the refetch, so only freshly loaded rows appear. listAdapter
        // is assigned below, before any swipe gesture can fire this.
        swipeRefreshLayout.setOnRefreshListener {
            listAdapter.removeAll()
            mViewModel.fetchUserQuestions()
        }

        listAdapter = UserMessageAdapter(baseActivity!!, mClickListener)
        listAdapter.primaryColor = primaryColor
        listAdapter.actionColor = actionColor

        rvAppointment = view.findViewById(R.id.rv_appointment)
        rvAppointment.layoutManager = LinearLayoutManager(baseActivity)
        rvAppointment.adapter = listAdapter
        if (isRtl) {
            ViewCompat.setLayoutDirection(rvAppointment, ViewCompat.LAYOUT_DIRECTION_RTL)
        }

        // Posted to the RecyclerView so the refresh indicator stops and items are added on the
        // view's message queue, after any layout pass in progress. addItems replaces the list, so
        // a refetch shows each question once.
        mViewModel.userMessages.observe(viewLifecycleOwner, {
            rvAppointment.post {
                setRefreshing(false)
                listAdapter.addItems(it)
                emptyStateVisibility()
            }
        })

        // On error the spinner stops and the empty text reflects whatever the adapter still holds;
        // the error itself is not displayed here.
        mViewModel.errorMessage.observe(viewLifecycleOwner, {
            setRefreshing(false)
            emptyStateVisibility()
        })
        // Initial load, so the spinner shows before the first emission.
        setRefreshing(true)
        mViewModel.fetchUserQuestions()
    }

    private var messageReceiver: MessageReceiver? = null
    override fun onResume() {
        super.onResume()
        //Observe local broadcast receiver
        val intentFilter = IntentFilter(MESSAGE_ACTION)
        // One receiver is reused across resume cycles. It is registered in every onResume and
        // unregistered in every onPause, so broadcasts sent while paused are missed.
        if (this.messageReceiver == null) {
            this.messageReceiver = MessageReceiver(notificationRefreshListener)
        }
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(this.messageReceiver!!, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        if (this.messageReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(this.messageReceiver!!)
        }
    }

    fun setRefreshing(refresh: Boolean) {
        // swipeRefreshLayout is lateinit, so calling this before onViewCreated throws.
        swipeRefreshLayout.isRefreshing = refresh
    }

    fun emptyStateVisibility() {
        // The item count is read when the runnable runs 200 ms later, not at call time, so an
        // empty adapter then shows the text and any rows hide it.
        emptyLayout?.postDelayed({
            emptyLayout?.isVisible = listAdapter.itemCount == 0
        }, 200)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or other results leave the list unchanged.
        if (requestCode == QUESTION_REQ_CODE && resultCode == Activity.RESULT_OK) {
            listAdapter.removeAll()
            mViewModel.fetchUserQuestions()
        }
    }


    companion object {
        /**
         * Senders must broadcast this exact action through LocalBroadcastManager for the reload to
         * run.
         */
        const val MESSAGE_ACTION: String = "com.fenroro.connect.message_reply"
        const val QUESTION_REQ_CODE = 10

        @JvmStatic
        fun newInstance(): UserQuestionFragment {
            val fragment = UserQuestionFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
