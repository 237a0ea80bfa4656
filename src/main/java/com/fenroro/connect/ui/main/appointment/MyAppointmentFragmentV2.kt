/*
 * Builds the appointments screen: a toolbar tied to the host's drawer, two tabs of
 * SubAppointmentFragment pages, and a floating button that opens AppointmentFormActivity for a
 * result. onAttach keeps the host as IHomeCallback only when it implements that interface, and
 * onViewCreated then finds every view through requireView(), so it depends on the layout from
 * onCreateView. Button, tab text and tab indicator colours come from baseActivity's
 * appConfigDetail and are left unset when baseActivity is null; the toolbar colour falls back to
 * black when baseActivity or appConfigDetail is null.
 */
package com.fenroro.connect.ui.main.appointment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.fenroro.connect.R
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.form.AppointmentFormActivity
import com.fenroro.connect.ui.main.IHomeCallback
import com.fenroro.connect.utils.LocaleHelper

class MyAppointmentFragmentV2: BaseFragment() {

    private val args: MyAppointmentFragmentV2Args by navArgs()
    private lateinit var layoutAppointments: CoordinatorLayout
    private var iHomeCallback: IHomeCallback? = null
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var fabAppointment: FloatingActionButton


    companion object{
        /**
         * Request code sent with the appointment form launch; the result comes back to
         * onActivityResult with this value.
         */
        const val APPOINTMENT_REQ_CODE = 11
        private const val TAG = "MyAppointmentV2"
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement IHomeCallback leaves the field null, so the drawer toggle
        // setup in onViewCreated is skipped.
        if(context is IHomeCallback){
            iHomeCallback = context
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
        return inflater.inflate(R.layout.my_fragment_appointments_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = view.context

        // Read once per view creation and used only to set the floating button's layout direction.
        val isRtlOn = LocaleHelper.isRtlEnabled(ctx)
        layoutAppointments = requireView().findViewById(R.id.layout_appointments)
        iHomeCallback?.setupDrawerToggle(
            requireView().findViewById(R.id.app_toolbar),
            getString(R.string.title_my_appointments),
            baseActivity?.appConfigDetail?.primaryColorInt ?: Color.BLACK
        )

        tabLayout = requireView().findViewById(R.id.tab_layout)
        viewPager = requireView().findViewById(R.id.view_pager)
        // Linking before the adapter exists still works, because TabLayout watches the pager for
        // adapter changes and builds its tabs from getPageTitle once the adapter is set.
        tabLayout.setupWithViewPager(viewPager)
        // childFragmentManager makes the page fragments children of this fragment, so they follow
        // its lifecycle.
        val tabPagerAdapter = TabPagerAdapter(ctx, childFragmentManager)
        viewPager.adapter = tabPagerAdapter

        fabAppointment = requireView().findViewById(R.id.fab_appointment)
        if(isRtlOn)
            ViewCompat.setLayoutDirection(fabAppointment, ViewCompat.LAYOUT_DIRECTION_RTL)
        fabAppointment.setOnClickListener {
            startActivityForResult(Intent(baseActivity, AppointmentFormActivity::class.java), APPOINTMENT_REQ_CODE)
        }

        baseActivity?.let { it ->
            fabAppointment.backgroundTintList = ColorStateList.valueOf(
                it.appConfigDetail.actionColorInt)
            // A selected tab matches the first state set; every other tab matches the negated
            // state, so the colours pair up in order: selected uses primaryColorInt, unselected
            // uses md_grey_500.
            val colorStates = arrayOf(
                intArrayOf(android.R.attr.state_selected), intArrayOf(
                    -android.R.attr.state_selected
                )
            )

            val colors = intArrayOf(it.appConfigDetail.primaryColorInt,
                ContextCompat.getColor(it, R.color.md_grey_500))
            tabLayout.tabTextColors = ColorStateList(colorStates, colors)
            tabLayout.setSelectedTabIndicatorColor(it.appConfigDetail.primaryColorInt)
        }
    }

    /**
     * Supplies exactly two pages. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible
     * page is resumed. Pages that leave the screen can be destroyed with their state saved and are
     * rebuilt through getItem.
     */
    class TabPagerAdapter(context: Context, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        var pageTitles = arrayOf(context.getString(R.string.label_upcoming), context.getString(R.string.label_previous))

        override fun getItem(position: Int): Fragment {

            // The page index is the only argument passed, so SubAppointmentFragment gets 0 for the
            // first tab and 1 for the second, matching the order of pageTitles.
            val bundle = Bundle()
            bundle.putInt(SubAppointmentFragment.POSITION_KEY, position)
            return SubAppointmentFragment.getInstance(bundle)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pageTitles[position]
        }

        override fun getCount(): Int {
            // Must stay equal to the length of pageTitles, or getPageTitle would index past the
            // array.
            return 2
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
