/*
 * Shows a two-column grid of services for one category at a time, under a tab for each category
 * held by the activity-scoped HomeViewModel. The start category comes from the navigation
 * arguments. The first view set-up and every tab selection call showCategory, which fills the grid
 * from HomeViewModel.serviceMap if that category was fetched before, and otherwise asks
 * ServiceViewModel to fetch it. Each successful fetch reaches the services observer, which stores
 * the list in serviceMap and refills the adapter, so cached lists outlive this fragment being
 * rebuilt. Pull-to-refresh always refetches the current category.
 */
package com.fenroro.connect.ui.main.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenroro.connect.R
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.service.ServiceResponse
import com.fenroro.connect.mvvm.Status
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.main.HomeViewModel
import com.fenroro.connect.ui.main.IHomeCallback
import com.fenroro.connect.ui.service.ServiceDetailActivity
import com.google.android.material.tabs.TabLayout

/**
 * A tab per service category, the one the arguments name chosen first, over the services of the
 * chosen category. Services already fetched are kept in HomeViewModel.serviceMap.
 */
class ServicePagerFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so its categories and serviceMap are shared with other
     * fragments there and outlive this fragment.
     */
    private val homeViewModel: HomeViewModel by activityViewModels { defaultViewModelProviderFactory }
    private val viewModel: ServiceViewModel by viewModels {
        // Built on first access in onViewCreated; the !! throws if BaseFragment's dataManager or
        // baseActivity is still null at that moment.
        VMFactory.viewModelFactory { ServiceViewModel(dataManager!!, baseActivity!!) }
    }
    private var iHomeCallback: IHomeCallback? = null
    private lateinit var serviceAdapter: ServiceAdapter
    private lateinit var tabLayout: TabLayout
    private var categoryId = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement IHomeCallback leaves this null, and the drawer toggle
        // set-up below is then skipped.
        if (context is IHomeCallback) iHomeCallback = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_service_pager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A model kept while the fragment is made again is handed the activity now hosting it.
        viewModel.baseView = baseActivity!!
        categoryId = ServicePagerFragmentArgs.fromBundle(requireArguments()).categoryId
        iHomeCallback?.setupDrawerToggle(view.findViewById<Toolbar>(R.id.app_toolbar), getString(R.string.title_services), primaryColor)

        serviceAdapter = ServiceAdapter(requireContext(), object : OnRecyclerViewClickListener<ServiceResponse.Data> {
            override fun onItemViewClick(obj: ServiceResponse.Data, holder: RecyclerView.ViewHolder, view: View, position: Int) {
                startActivity(Intent(context, ServiceDetailActivity::class.java).putExtra(ServiceDetailActivity.SERVICE_ID, obj.id))
            }
        }).apply { primaryColor = this@ServicePagerFragment.primaryColor }
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = serviceAdapter
        }
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            setColorSchemeColors(primaryColor)
            // A refresh refetches even a cached category, and its result replaces that category's
            // serviceMap entry.
            setOnRefreshListener { viewModel.fetchServices(categoryId) }
        }

        tabLayout = view.findViewById<TabLayout>(R.id.tab_layout).apply {
            setSelectedTabIndicatorColor(primaryColor)
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // The tag holds the category id, or 0 when the server sent none.
                override fun onTabSelected(tab: TabLayout.Tab) = showCategory(tab.tag as Int)
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
        homeViewModel.serviceCategories.observe(viewLifecycleOwner, Observer {
            // Tabs are built only once, from the first SUCCESS; later emissions and the LOADING
            // and ERROR states leave them alone.
            if (it.status != Status.SUCCESS || tabLayout.tabCount > 0) return@Observer
            // Adding the tab whose id matches categoryId as selected fires onTabSelected, so
            // showCategory runs again for that category.
            it.data!!.forEach { category ->
                tabLayout.addTab(tabLayout.newTab().setText(category.name).setTag(category.id ?: 0), category.id == categoryId)
            }
        })
        viewModel.services.observe(viewLifecycleOwner, Observer {
            // The spinner is on only while LOADING and goes off on SUCCESS or ERROR.
            swipeRefreshLayout.isRefreshing = it.status == Status.LOADING
            when (it.status) {
                Status.SUCCESS -> {
                    // Cached so that switching back to this tab fills the grid without another
                    // fetch.
                    homeViewModel.serviceMap.put(categoryId, it.data!!)
                    serviceAdapter.removeAll()
                    serviceAdapter.addItems(it.data)
                }
                // An error without a message shows an empty toast.
                Status.ERROR -> baseActivity?.showToast(it.exception?.errorMessage ?: "")
                Status.LOADING -> {}
            }
        })
        // Starts the categories load; the tabs appear once its SUCCESS reaches the observer above.
        homeViewModel.fetchServiceCategories()
        // Fills the grid for the start category at once, without waiting for the tabs.
        showCategory(categoryId)
    }

    private fun showCategory(id: Int) {
        categoryId = id
        // A category cached as an empty list is shown empty rather than refetched; only a missing
        // entry triggers a fetch.
        val services = homeViewModel.serviceMap[id]
        if (services == null) {
            viewModel.fetchServices(id)
        } else {
            serviceAdapter.removeAll()
            serviceAdapter.addItems(services)
        }
    }
}
