/*
 * Hosts the main screen's navigation. A NavHostFragment drives the bottom bar; the drawer's rows
 * open other activities, switch the language or sign out. The activity supplies its own default
 * factory, so any fragment that asks for activityViewModels shares the one HomeViewModel made
 * here. It implements IHomeCallback, through which fragments set up the toolbar, toggle the drawer
 * and navigate. A push's nav_to route from the launch intent waits until initAppConfiguration
 * runs; one delivered through onNewIntent is acted on at once.
 */
package com.fenroro.connect.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.master.NavigationDetail
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.about.AboutActivity
import com.fenroro.connect.ui.clinic.AboutClinicActivity
import com.fenroro.connect.ui.feedback.FeedbackActivity
import com.fenroro.connect.ui.main.home.HomeFragmentDirections
import com.fenroro.connect.utils.LocaleHelper
import com.fenroro.connect.utils.StyleUtil
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The main screen: home, doctors, appointments and me over the bottom bar, and the drawer with
 * the clinic, feedback, about, language and sign out. It holds the HomeViewModel its fragments
 * share.
 */
class HomeActivity : BaseActivity(), IHomeCallback {

    companion object {
        /**
         * Clears the task so this becomes the only activity, then finishes the caller. The context
         * must be an Activity, or the cast throws ClassCastException.
         */
        fun navigateTo(context: Context) {
            val intent = Intent(context, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
            (context as Activity).finish()
        }
    }

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var navController: NavController
    private lateinit var navMenuAdapter: NavMenuAdapter
    private lateinit var viewModel: HomeViewModel
    /**
     * The intent whose route waits for the configuration. It is null once used, or when the
     * activity was restored from saved state.
     */
    private var pendingNavigation: Intent? = null

    /** The fragments' activityViewModels get the HomeViewModel of this screen. */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory =
        VMFactory.viewModelFactory { HomeViewModel(dataManager, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // A model kept across a configuration change is handed this activity in place of the old one.
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java).also { it.baseView = this }

        drawerLayout = findViewById(R.id.drawer_layout)
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        bottomNavigation = findViewById(R.id.bottom_navigation)
        // Tapping the current tab does nothing. Any other tab is opened single-top, with
        // everything above home popped, so Back from any tab returns to home.
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            if (navController.currentDestination?.id != item.itemId) {
                navController.navigate(item.itemId, null, NavOptions.Builder()
                    .setLaunchSingleTop(true).setPopUpTo(R.id.navigation_home, false).build())
            }
            true
        }
        // Keeps the bar's checked item in step when navigation comes from elsewhere, such as
        // navigateTo from a fragment. A destination with no matching item leaves the check
        // unchanged.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            bottomNavigation.menu.findItem(destination.id)?.isChecked = true
        }

        navMenuAdapter = NavMenuAdapter(this, navMenuClickListener).apply {
            primaryColor = this@HomeActivity.primaryColor
            isRtlEnabled = LocaleHelper.isRtlEnabled(this@HomeActivity)
            addItems(NavigationDetail.getNavigationDetail(this@HomeActivity))
        }
        findViewById<RecyclerView>(R.id.rv_nav_menu).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity)
            adapter = navMenuAdapter
        }

        // The observer is registered before the fetch, so the name shows as soon as the detail
        // arrives.
        viewModel.userDetail.observe(this) { onChangedUserDetail(it) }
        viewModel.fetchUserDetail()
        // Contact details and device registration are fetched only when online, and registration
        // is skipped once the stored flag says it is done.
        if (isNetworkConnected()) {
            viewModel.fetchRemoteContactDetail()
            if (!dataManager.sharedPreferenceManager.isNotificationRegistered) viewModel.registerDevice()
        }
        // A push's route is taken once the stored configuration, which its screens read, is here.
        if (savedInstanceState == null) pendingNavigation = intent
        fetchAppConfiguration()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A push that reaches the running activity is handled now, without waiting for the
        // configuration.
        handleNavigation(intent)
    }

    /**
     * A push names the tab to open: "Appointment" opens the appointments with the id it carries.
     */
    private fun handleNavigation(intent: Intent?) {
        // An intent without nav_to does nothing. A missing or non-numeric id becomes 0.
        val navTo = intent?.getStringExtra("nav_to") ?: return
        val id = intent.getStringExtra("id")?.toIntOrNull() ?: 0
        // Other nav_to values are ignored. For example, nav_to "Appointment" with id "42" opens
        // the appointments with 42.
        if (navTo == "Appointment") navigateTo(HomeFragmentDirections.actionNavigationHomeToAppointments(navTo, id))
    }

    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        findViewById<View>(R.id.text_user_name).setBackgroundColor(configDetail.primaryColorInt)
        // The pending route is cleared after its first use, so later configuration updates don't
        // navigate again.
        pendingNavigation?.let(::handleNavigation)
        pendingNavigation = null
    }

    private val navMenuClickListener = object : OnRecyclerViewClickListener<NavigationDetail> {
        override fun onItemViewClick(obj: NavigationDetail, holder: RecyclerView.ViewHolder, view: View, position: Int) {
            // The drawer is closed before acting, so it is shut when the user comes back.
            drawerLayout.closeDrawer(GravityCompat.START)
            when (obj.menuId) {
                R.id.nav_item_dmc -> startActivity(Intent(this@HomeActivity, AboutClinicActivity::class.java))
                R.id.nav_item_feedback -> startActivity(Intent(this@HomeActivity, FeedbackActivity::class.java))
                R.id.nav_item_about -> startActivity(Intent(this@HomeActivity, AboutActivity::class.java))
                R.id.nav_item_change_language -> {
                    // The language is toggled by the current layout direction: a right-to-left
                    // locale switches to "en", and any other switches to "ar". recreate then
                    // reloads the screen in the new language.
                    LocaleHelper.setLanguage(this@HomeActivity, if (LocaleHelper.isRtlEnabled(this@HomeActivity)) "en" else "ar")
                    recreate()
                }
                R.id.nav_item_sign_out -> forceLogOut(null)
            }
        }
    }

    override fun navigateBottomMenu(@IdRes navItemId: Int) {
        // Setting selectedItemId goes through the same listener as a tap, so the single-top and
        // pop-to-home rules apply.
        bottomNavigation.selectedItemId = navItemId
    }

    override fun navigateTo(@IdRes resId: Int, bundle: Bundle) = navController.navigate(resId, bundle)

    override fun navigateTo(navDirections: NavDirections) = navController.navigate(navDirections)

    override fun setStatusFlag(dark: Boolean) {
        // The status bar icon style changes only outside night mode.
        if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES) {
            StyleUtil.statusBarLightMode(this, dark)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A dark bar takes the toolbar colour; otherwise it takes the configured primary
            // colour.
            window.statusBarColor = if (dark) ContextCompat.getColor(this, R.color.tool_bar_color) else primaryColor
        }
    }

    override fun setupDrawerToggle(toolbar: Toolbar, @StringRes titleResId: Int) =
        setupDrawerToggle(toolbar, getString(titleResId))

    override fun setupDrawerToggle(toolbar: Toolbar, title: String, @ColorInt iconColor: Int) {
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        toolbar.setTitleTextColor(iconColor)
        // Each call adds a new toggle as a drawer listener. syncState makes the icon match the
        // drawer's current state.
        ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close).apply {
            drawerArrowDrawable.color = iconColor
            drawerLayout.addDrawerListener(this)
            syncState()
        }
    }

    override fun toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START)
        else drawerLayout.openDrawer(GravityCompat.START)
    }

    override fun onChangedUserDetail(userDetail: UserDetail) {
        // A missing name becomes empty, so a user with only a first name shows that name followed
        // by a space.
        findViewById<TextView>(R.id.text_user_name).text =
            String.format("%s %s", userDetail.firstName ?: "", userDetail.lastName ?: "")
    }

    override fun onBackPressed() {
        // Back closes an open drawer first; it leaves the screen only when the drawer is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }
}
