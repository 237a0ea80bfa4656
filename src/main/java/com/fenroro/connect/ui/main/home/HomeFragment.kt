/*
 * Shows the home tab as a single list of sections from the shared HomeViewModel. The sections are
 * reloaded on pull-to-refresh, or when the model holds no successful load. The activity, reached
 * through IHomeCallback, sets up the toolbar and navigates to the services tab, while category and
 * speciality detail screens are started directly. The adapter's swipe is started in onResume and
 * stopped in onPause.
 */
package com.fenroro.connect.ui.main.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.service.ServiceCategory
import com.fenroro.connect.model.speciality.SpecialityResponse
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.category.CategoryDetailActivity
import com.fenroro.connect.ui.main.HomeViewModel
import com.fenroro.connect.ui.main.IHomeCallback
import com.fenroro.connect.ui.main.home.adapter.HomePageAdapter
import com.fenroro.connect.ui.speciality.detail.SpecialityDetailActivity

/**
 * The home tab: special offers, service categories and specialities of the clinic.
 */
class HomeFragment : BaseFragment() {

    /**
     * Passing the activity's factory gives this fragment the same HomeViewModel the activity made,
     * so loaded sections outlive this fragment.
     */
    private val viewModel: HomeViewModel by activityViewModels { defaultViewModelProviderFactory }
    private var iHomeCallback: IHomeCallback? = null
    private lateinit var homePageAdapter: HomePageAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Left null if the host does not implement IHomeCallback; calls made through it then do
        // nothing.
        if (context is IHomeCallback) iHomeCallback = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iHomeCallback?.setupDrawerToggle(view.findViewById<Toolbar>(R.id.app_toolbar), getString(R.string.title_home), primaryColor)

        homePageAdapter = HomePageAdapter(requireActivity()).apply {
            // A category row opens its services; its info icon opens the category itself.
            serviceCategoryClickListener = object : OnRecyclerViewClickListener<ServiceCategory> {
                override fun onItemViewClick(obj: ServiceCategory, holder: RecyclerView.ViewHolder, view: View, position: Int) {
                    if (view.id == R.id.img_info) {
                        startActivity(Intent(context, CategoryDetailActivity::class.java).putExtra(CategoryDetailActivity.DATA_ID, obj.id))
                    } else {
                        // A category without an id opens the services with 0.
                        iHomeCallback?.navigateTo(HomeFragmentDirections.actionNavigationHomeServices(obj.id ?: 0))
                    }
                }
            }
            specialityClickListener = object : OnRecyclerViewClickListener<SpecialityResponse.Data> {
                override fun onItemViewClick(obj: SpecialityResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {
                    startActivity(Intent(context, SpecialityDetailActivity::class.java).putExtra(SpecialityDetailActivity.SPECIALITY_ID, obj.id))
                }
            }
        }
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = homePageAdapter
        }
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setColorSchemeColors(primaryColor)
            setOnRefreshListener { viewModel.fetchHomeScreenApi() }
        }

        // Tying the observer to viewLifecycleOwner drops it when the view is destroyed, so
        // returning to the tab adds no duplicate observer.
        viewModel.homeSections.observe(viewLifecycleOwner, Observer {
            // The spinner shows only while loading and stops on success or error.
            swipeRefreshLayout.isRefreshing = it.status == Status.LOADING
            when (it.status) {
                Status.SUCCESS -> {
                    // A success replaces all sections rather than appending to them.
                    homePageAdapter.removeAll()
                    @Suppress("UNCHECKED_CAST")
                    homePageAdapter.addItems(it.data as List<HomeSection<out Any>>)
                }
                // An error keeps the old sections on screen and shows the message, or an empty
                // toast when there is none.
                Status.ERROR -> baseActivity?.showToast(it.exception?.errorMessage ?: "")
                Status.LOADING -> {}
            }
        })
        // Coming back reuses sections already loaded. The API is called again only when there is
        // no value yet, or the last one failed or is still loading.
        if (viewModel.homeSections.value?.status != Status.SUCCESS) viewModel.fetchHomeScreenApi()
    }

    override fun onResume() {
        super.onResume()
        homePageAdapter.startSwipe()
    }

    override fun onPause() {
        super.onPause()
        homePageAdapter.stopSwipe()
    }
}
