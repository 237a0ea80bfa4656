/*
 * Shows the user's point transactions in a sectioned list with pull-to-refresh and an empty-state
 * message. onCreateView builds the UserViewModel through a factory that needs dataManager and
 * baseActivity, so both must be set by then. onViewCreated finds the views, nests listAdapter
 * inside sectionAdapter, registers the points and error observers, and only then starts the first
 * fetch. Empty-state visibility is judged from listAdapter's count after a short delay, and each
 * successful load also asks a parent MeFragment to refresh user details.
 */
package com.fenroro.connect.ui.main.me

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fenroro.connect.R
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.main.HomeActivity
import com.fenroro.connect.ui.main.me.point.PointAdapter
import com.fenroro.connect.ui.main.me.point.PointSectionAdapter
import com.fenroro.connect.utils.LocaleHelper

import kotlin.jvm.JvmStatic

class UserPointFragment : BaseFragment() {
    /**
     * Inner list wrapped by sectionAdapter; its itemCount, not the section adapter's, decides
     * whether the empty message shows.
     */
    private lateinit var listAdapter: PointAdapter
    lateinit var sectionAdapter: PointSectionAdapter
    lateinit var rvAppointment: RecyclerView
    private var emptyLayout: TextView? = null
    private lateinit var mViewModel: UserViewModel
    private var homePageActivity: HomeActivity? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is HomeActivity) {
            this.homePageActivity = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The factory runs only when this fragment's ViewModelStore has no UserViewModel yet, and
        // the !! calls throw if dataManager or baseActivity is null then. The also block reassigns
        // baseView on every onCreateView, so a model kept across view recreation reports to the
        // current activity.
        mViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                return UserViewModel(dataManager!!, baseActivity!!) as T
            }
        }).get(UserViewModel::class.java).also { it.baseView = baseActivity!! }
        return inflater.inflate(R.layout.fragment_user_appointment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyLayout = requireView().findViewById<AppCompatTextView>(R.id.empty_layout).apply {
            text = getString(R.string.msg_points_empty)
        }
        swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setOnRefreshListener {
                mViewModel.fetchPoints()
            }
        }

        listAdapter = PointAdapter(requireContext(), null).apply {
            primaryColor = getPrimaryColor()
            actionColor = getActionColor()
            setHasStableIds(true)
        }

        sectionAdapter = PointSectionAdapter(requireContext(), listAdapter).apply {
            setHasStableIds(true)
        }

        rvAppointment = requireView().findViewById<RecyclerView>(R.id.rv_appointment).apply {
            layoutManager = LinearLayoutManager(baseActivity)
            adapter = sectionAdapter
            if (LocaleHelper.isRtlEnabled(context)) {
                ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_RTL)
            }
        }

        // LiveData redelivers its latest value to a new observer, so after the view is recreated
        // the last PointDataSet is passed to addItems again without a fetch.
        mViewModel.userPoints.observe(viewLifecycleOwner, {
            // The adapter update is queued on the RecyclerView's message queue, so
            // refreshUserDetails below runs before the list changes.
            rvAppointment.post {
                setRefreshing(false)
                sectionAdapter.addItems(it.section, it.list)
                emptyStateVisibility()
            }
            (parentFragment as? MeFragment)?.refreshUserDetails()
        })

        // Errors only stop the spinner and recheck the empty state; the message text itself is not
        // shown here.
        mViewModel.errorMessage.observe(viewLifecycleOwner, {
            setRefreshing(false)
            emptyStateVisibility()
        })

        // The empty message starts visible and stays so until emptyStateVisibility finds items,
        // for example after a failed first load.
        emptyLayout?.isVisible = true
        setRefreshing(true)
        mViewModel.fetchPoints()
    }

    fun setRefreshing(refresh: Boolean) {
        swipeRefreshLayout.isRefreshing = refresh
    }

    /**
     * Example: a load that leaves listAdapter with 0 items shows the message, while one with 5
     * items hides it.
     */
    fun emptyStateVisibility() {
        // Delayed so the adapter has applied its items before the count is checked
        emptyLayout?.postDelayed({
            emptyLayout?.apply {
                isVisible = listAdapter.itemCount == 0
            }
        }, 200)
    }

    companion object {
        @JvmStatic
        fun newInstance(): UserPointFragment {
            // The Bundle stays empty; nothing in this fragment reads its arguments.
            val args = Bundle()
            val fragment = UserPointFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
