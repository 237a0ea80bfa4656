/*
 * Shows the notification list that NotificationViewModel fetches, with pull-to-refresh, an
 * empty-state label and snackbar messages. onCreate wires the views, observes the view model's
 * list and errorMessage LiveData, then starts the first fetch. Every emission stops the refresh
 * spinner and either hands the items to the adapter or shows the error text. While the activity is
 * resumed, a local broadcast with NOTIFY_ACTION starts another fetch through MessageReceiver.
 * Tapping a row opens NotificationDetailActivity with that item's id, but only while a network is
 * available.
 */
package com.fenroro.connect.ui.notification

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.fenroro.connect.R
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.notification.NotificationResponse
import com.fenroro.connect.receiver.MessageReceiver
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.notification.detail.NotificationDetailActivity
import com.fenroro.connect.utils.DrawableUtil
import com.fenroro.connect.utils.StyleUtil

class NotificationActivity : BaseActivity() {

    private lateinit var rvNotification: RecyclerView
    private lateinit var emptyLayout: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var notificationListAdapter: NotificationListAdapter
    /**
     * Assigned in onCreate before the observers, listeners and receiver that call it can run.
     */
    private lateinit var mViewModel: NotificationViewModel

    /**
     * Created on the first onResume and kept afterwards, so onPause unregisters the same instance
     * that onResume registered.
     */
    private var messageReceiver: MessageReceiver? = null

    /**
     * Called when MessageReceiver gets a NOTIFY_ACTION broadcast. Unlike pull-to-refresh it does
     * not clear the adapter first; the fetched items replace those shown.
     */
    private val notificationRefreshListener = object : MessageReceiver.IMessageRefreshListener {
        override fun refreshInbox(intent: Intent) {
            swipeRefreshing(true)
            mViewModel.fetchNotifications()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notifications)
        StyleUtil.statusBarLightMode(this, true)

        setUpToolbar(findViewById(R.id.app_toolbar))

        // The factory only runs when no NotificationViewModel exists yet for this activity's
        // store. Across a configuration change the existing instance is returned, and it is
        // handed this activity in place of the one it was built with.
        mViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                return NotificationViewModel(dataManager, this@NotificationActivity) as T
            }
        }).get(NotificationViewModel::class.java).also { it.baseView = this }

        rvNotification = findViewById(R.id.rv_notification)
        rvNotification.layoutManager = LinearLayoutManager(this)

        // If applyDrawableColor returns null, setDrawable is skipped and the decoration keeps its
        // default divider drawable.
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.simple_divider_line)
        DrawableUtil.applyDrawableColor(drawable, ContextCompat.getColor(this, R.color.md_grey_200))?.let {
            dividerItemDecoration.setDrawable(it)
        }
        rvNotification.addItemDecoration(dividerItemDecoration)

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        // The user's pull already shows the spinner. Clearing first means the list holds only what
        // the next emission delivers. notificationListAdapter is assigned further down, which is
        // fine because this lambda only runs on a pull after onCreate returns.
        swipeRefreshLayout.setOnRefreshListener {
            notificationListAdapter.removeAll()
            fetchNotifications()
        }
        emptyLayout = findViewById(R.id.empty_layout)

        notificationListAdapter = NotificationListAdapter(this, object : OnRecyclerViewClickListener<NotificationResponse.Data> {
            override fun onItemViewClick(obj: NotificationResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {
                // Connectivity is checked at tap time. Without a network the detail screen is not
                // started.
                if (!isNetworkConnected()) {
                    showSnackBarMessage(getString(R.string.no_network))
                } else {
                    val intent = Intent(this@NotificationActivity, NotificationDetailActivity::class.java)
                    intent.putExtra(NotificationDetailActivity.NOTIFICATION_ID, obj.id)
                    startActivity(intent)
                }
            }
        })

        rvNotification.adapter = notificationListAdapter

        // Both observers are bound to this activity's lifecycle, so they fire only while it is
        // started. After a configuration change, a value already held by the LiveData is delivered
        // again on start.
        mViewModel.list.observe(this, Observer { list ->
            swipeRefreshing(false)
            onBindData(list)
        })
        mViewModel.errorMessage.observe(this, Observer { errorMessage ->
            swipeRefreshing(false)
            showSnackBarMessage(errorMessage)
        })

        // Setting refreshing in code does not call the onRefresh listener, so the spinner is shown
        // by hand here and the adapter is not cleared.
        swipeRefreshing(true)
        mViewModel.fetchNotifications()

        fetchAppConfiguration()
    }

    /**
     * Runs the base handling first, then tints the status bar and the toolbar navigation icon with
     * the configured primary color.
     */
    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)

        val color = configDetail.primaryColorInt
        StyleUtil.setStatusBarColor(this, color)

        val toolbar = findViewById<Toolbar>(R.id.app_toolbar)
        toolbar.setNavigationTint(color)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls return it rather than the one that
        // created the activity.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(NOTIFY_ACTION)
        if (messageReceiver == null) {
            messageReceiver = MessageReceiver(notificationRefreshListener)
        }
        // The receiver is registered on every resume and removed on every pause, so NOTIFY_ACTION
        // broadcasts sent while paused start no fetch.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver!!, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Null only if onResume never ran, and then there is nothing to unregister.
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver!!)
        }
    }

    private fun fetchNotifications() {
        mViewModel.fetchNotifications()
    }

    private fun onBindData(list: List<NotificationResponse.Data>) {
        // Posting defers the adapter change to a later pass of the main thread's queue instead of
        // making it inside the LiveData callback.
        rvNotification.post {
            notificationListAdapter.addItems(list)
            emptyStateVisibility()
        }
    }

    fun swipeRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }

    fun showSnackBarMessage(message: String) {
        // The snackbar is anchored to the coordinatorLayout view, and its text color is forced to
        // white.
        val snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG)
        val snackBarView = snackbar.view
        val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        snackbar.show()
    }

    private fun emptyStateVisibility() {
        // The item count is read 200 ms later. For example, after a pull clears the rows and the
        // fetch returns an empty list, the count is 0 and the label becomes visible.
        emptyLayout.postDelayed({
            val isVisible = notificationListAdapter.itemCount == 0
            emptyLayout.visibility = if (isVisible) View.VISIBLE else View.GONE
        }, 200)
    }

    companion object {
        /**
         * A broadcast reaches notificationRefreshListener only if its action equals this exact
         * string.
         */
        const val NOTIFY_ACTION = "com.fenroro.connect.notification"
    }
}
