/*
 * Shows one tab of the user's appointments. Argument POSITION_KEY equal to 1 lists past
 * appointments, and any other value lists today's and upcoming ones. The MyAppointmentVM is scoped
 * to the parent fragment, so sibling tabs share one userAppointments feed, and each tab filters
 * the same server list by date into its own MyAppointmentAdapter. A fetch is started from
 * onResume, a swipe, a successful form result and the cancel flow in AppointmentItemClickListener.
 * Success appends the filtered items, and errors show an indefinite snackbar that the next success
 * dismisses.
 */
package com.fenroro.connect.ui.main.appointment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.fenroro.connect.R
import com.fenroro.connect.model.message.AppointmentDetail
import com.fenroro.connect.mvvm.Resource
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.utils.LocaleHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SubAppointmentFragment : BaseFragment() {

    /**
     * This is public because AppointmentItemClickListener calls it. It is set in
     * onActivityCreated, so it must not be touched earlier.
     */
    lateinit var viewModel: MyAppointmentVM
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var layoutAppointments: CoordinatorLayout
    private lateinit var rvAppointment: RecyclerView
    private var emptyLayout: TextView? = null

    private var snackBar: Snackbar? = null

    /**
     * The tab selector read from arguments: 1 means past, and anything else means today and
     * upcoming.
     */
    private var position: Int = 0

    lateinit var listAdapter: MyAppointmentAdapter
    /**
     * A new one is made in each onViewCreated because onDestroyView disposes it, and a disposed
     * CompositeDisposable cannot hold new work.
     */
    lateinit var mDisposable: CompositeDisposable

    /**
     * Built when the fragment is constructed. It holds this fragment and reads its lateinit
     * members only when a row is clicked.
     */
    private val onItemRecyclerListener = AppointmentItemClickListener(this)

    companion object {
        const val APPOINTMENT_REQ_CODE = 11
        const val POSITION_KEY = "POSITION_KEY"
        // The default empty bundle leaves POSITION_KEY unset, which gives position 0, the upcoming
        // tab.
        fun getInstance(bundle: Bundle = Bundle()): SubAppointmentFragment {
            val subAppointmentFragment = SubAppointmentFragment()
            subAppointmentFragment.arguments = bundle
            return subAppointmentFragment
        }

        private const val TAG = "SubAppointmentFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sub_appointments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mDisposable = CompositeDisposable()

        arguments?.let {
            position = it.getInt(POSITION_KEY, 0)
        }

        layoutAppointments = requireView().findViewById(R.id.layout_appointments)

        val rtlEnabled = LocaleHelper.isRtlEnabled(view.context)

        emptyLayout = requireView().findViewById<AppCompatTextView>(R.id.empty_layout)
        emptyLayout?.text = getString(R.string.msg_appointment_empty)

        swipeRefreshLayout = requireView().findViewById(R.id.swipe_refresh_layout)
        // Posting LOADING shows the spinner through the observer. Clearing the adapter before
        // fetching stops the new results from being appended to the old rows.
        swipeRefreshLayout.setOnRefreshListener {
            // Show loading status on Swipe.
            viewModel.userAppointments.value = Resource.loading()

            listAdapter.removeAll()
            viewModel.fetchUserAppointments()
        }

        listAdapter = MyAppointmentAdapter(checkNotNull(baseActivity), onItemRecyclerListener)

        rvAppointment = requireView().findViewById(R.id.rv_appointment)
        rvAppointment.layoutManager = LinearLayoutManager(baseActivity)
        rvAppointment.adapter = listAdapter
        if (rtlEnabled) {
            ViewCompat.setLayoutDirection(rvAppointment, ViewCompat.LAYOUT_DIRECTION_RTL)
        }

        baseActivity?.let {
            listAdapter.primaryColor = it.appConfigDetail.primaryColorInt
            listAdapter.actionColor = it.appConfigDetail.actionColorInt
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val vmFactory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(aClass: Class<T>): T {
                    return MyAppointmentVM(
                        dataManager = checkNotNull(dataManager),
                        baseView = checkNotNull(baseActivity)) as T
                }
            }
        // The factory runs only when the parent's store has no instance yet. baseView is
        // reassigned every time, so a shared instance points at the current activity.
        viewModel = ViewModelProvider(requireParentFragment(),
            vmFactory).get(MyAppointmentVM::class.java).also { it.baseView = checkNotNull(baseActivity) }

        viewModel.userAppointments.observe(viewLifecycleOwner, Observer {
            // The spinner is on only while LOADING, so SUCCESS and ERROR both stop it.
            setRefreshing(it.status == Status.LOADING)
            when (it.status) {
                Status.SUCCESS -> {
                    filterData(checkNotNull(it.data))
                    emptyStateVisibility()
                    snackBar?.dismiss()
                }
                Status.ERROR -> {
                    showSnackBar(it.exception?.errorMessage)
                    emptyStateVisibility()
                }
                else -> {}
            }
        })
    }

    /**
     * Each date is compared at day precision. Today's date is formatted and parsed back with the
     * same pattern, which gives midnight today. Each appointmentDate is parsed the same way, so
     * both sides are midnights.
     */
    private fun filterData(data : List<AppointmentDetail>) {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val calendar = Calendar.getInstance()
        val presentDateTime = calendar.time
        val presentDate = formatter.format(presentDateTime)
        Log.d(TAG, "Today Date - $presentDate - $position")
        val todayCalendar : Calendar = Calendar.getInstance()
        todayCalendar.time = checkNotNull(formatter.parse(presentDate))

        val disposable = Observable.fromIterable(data)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(object : Predicate<AppointmentDetail> {
                        override fun test(t: AppointmentDetail): Boolean {
                            try {
                                t.appointmentDate?.let { apptDate ->
                                    val eachApptDateTime = Calendar.getInstance()
                                    val eachApptDate = formatter.parse(apptDate)
                                    eachApptDateTime.time = checkNotNull(eachApptDate)
                                    // The past tab uses a strict before, so an appointment dated
                                    // today goes only to the other tab. There, equality with the
                                    // same midnight keeps it, and an appointment dated yesterday
                                    // is dropped.
                                    return if (position == 1) {
                                        eachApptDateTime.before(todayCalendar)
                                    } else {
                                        eachApptDateTime.after(todayCalendar) ||
                                                eachApptDateTime == todayCalendar
                                    }
                                }
                            } catch (e: Exception) {}
                            // A null date or one that fails to parse leaves the item out of both
                            // tabs.
                            return false
                        }
                    })
                    .doOnNext { }
                    .toList()
                    .subscribe({ list ->
                        listAdapter.addItems(list)
                        emptyStateVisibility()
                    }, {
                        emptyStateVisibility()
                    })

            mDisposable.add(disposable)
    }

    private fun showSnackBar(errorMessage: String?) {
        Log.d(TAG, "####showSnackBar -> $errorMessage")
        // The snackbar appears 600 ms later. It is indefinite, so it stays until a SUCCESS
        // dismisses it. A null message shows nothing.
        Handler().postDelayed({
            // A view gone in the meantime shows nothing.
            if (view == null) return@postDelayed
            // Show SnackBar
            errorMessage?.let {
                Log.d(TAG, "####errorMessage -> $it")
                snackBar = Snackbar.make(layoutAppointments, it,
                    Snackbar.LENGTH_INDEFINITE)
                val view: View? =
                    snackBar?.view?.findViewById(R.id.snackbar_text)
                (view as TextView?)?.setTextColor(Color.WHITE)
                snackBar?.show()
            }
        }, 600)
    }

    override fun onResume() {
        super.onResume()
        // Each return to this screen starts a fetch and shows the spinner until the observer sees
        // a result.
        setRefreshing(true)
        viewModel.fetchUserAppointments()
    }

    fun setRefreshing(refresh: Boolean) {
        swipeRefreshLayout.isRefreshing = refresh
    }

    private fun emptyStateVisibility() {
        // Add some delay
        emptyLayout?.apply {
            postDelayed({
                // The adapter count is read 200 ms after the call, so the empty text reflects the
                // rows present at that later moment.
                emptyLayout?.isVisible = listAdapter.itemCount == 0
            }, 200)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful edit from AppointmentItemClickListener.editAppointment triggers a full
        // reload here.
        if (requestCode == APPOINTMENT_REQ_CODE && resultCode == AppCompatActivity.RESULT_OK) {
            // Remove all the items & reload data
            listAdapter.removeAll()

            // Load data again
            viewModel.fetchUserAppointments()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (false == mDisposable.isDisposed)
            mDisposable.dispose()
    }

}
