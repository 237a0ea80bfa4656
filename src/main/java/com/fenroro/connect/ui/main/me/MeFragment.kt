/*
 * Shows the user's header (name, point balance, avatar) above three tabbed child pages, plus a
 * floating button for asking a new question. onCreateView builds MeViewModel through a custom
 * factory, onViewCreated looks up, colors and wires the views, and onActivityCreated observes the
 * view model, requests user details and fills the pager. Both the user-detail and the
 * contact-detail LiveData feed onBindUserDetail, and each user-detail emission, when the network
 * is up, chains a contact-detail fetch. A successful return from the edit-profile screen triggers
 * another contact fetch, and refreshUserDetails lets a caller push data in or ask for a refetch.
 */
package com.fenroro.connect.ui.main.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.fenroro.connect.R
import com.fenroro.connect.custom.TabItem
import com.fenroro.connect.extension.applyImageColorState
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.model.user.UserDetail
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.BaseFragment
import com.fenroro.connect.ui.form.QuestionFormActivity
import com.fenroro.connect.ui.main.me.appointment.UserAppointmentFragment
import com.fenroro.connect.ui.main.me.message.UserQuestionFragment
import com.fenroro.connect.ui.profile.EditProfileActivity
import com.fenroro.connect.ui.user.ProfileActivity
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DrawableUtil
import com.fenroro.connect.utils.LocaleHelper
import java.util.ArrayList
import java.util.Locale

/**
 * Fragment for the user profile page
 */
class MeFragment : BaseFragment() {

    /**
     * Assigned only in onActivityCreated; initTabLayout reads it, so it must run after that
     * assignment.
     */
    private lateinit var userPagerAdapter: UserPagerAdapter
    private lateinit var meViewModel: MeViewModel
    /**
     * Holds the last detail bound by onBindUserDetail, its only writer.
     */
    private var mUserDetail: UserDetail? = null
    /**
     * Non-null only when the host context is a ProfileActivity; onViewCreated then hands it this
     * fragment's toolbar.
     */
    private var profileActivity: ProfileActivity? = null

    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewPager: ViewPager
    private lateinit var fabMessage: FloatingActionButton

    private lateinit var textUserName: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is ProfileActivity) {
            profileActivity = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The custom factory passes the data manager and the hosting activity into MeViewModel;
        // both are force-unwrapped.
        meViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                return MeViewModel(dataManager!!, baseActivity!!) as T
            }
        }).get(MeViewModel::class.java).also { it.baseView = baseActivity!! }
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        textUserName = requireView().findViewById(R.id.text_user_name)

        // Nullable Boolean, null when there is no baseActivity, which is why the checks below
        // compare with == true.
        val isRtl = baseActivity?.let { LocaleHelper.isRtlEnabled(it) }

        mTabLayout = requireView().findViewById(R.id.tab_layout)

        // Under RTL the tab strip and the pager are both forced to LTR, so tab positions keep
        // lining up with pager pages.
        if (isRtl == true) {
            ViewCompat.setLayoutDirection(mTabLayout, ViewCompat.LAYOUT_DIRECTION_LTR)
        }

        mViewPager = requireView().findViewById(R.id.view_pager)
        if (isRtl == true) {
            ViewCompat.setLayoutDirection(mViewPager, ViewCompat.LAYOUT_DIRECTION_LTR)
        }

        // The listener reads fabMessage only when a page is selected, not at registration, so
        // assigning it further down in this method is enough.
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Position 0 is the questions tab, the first page added in onActivityCreated;
                // swiping to points (1) or appointments (2) hides the button.
                if (position == 0) {
                    fabMessage.show()
                } else {
                    fabMessage.hide()
                }
            }

        })

        fabMessage = requireView().findViewById(R.id.fab_message)
        if (isRtl == true) {
            // Unlike the tabs and pager, the button keeps an RTL direction in RTL locales.
            ViewCompat.setLayoutDirection(fabMessage, ViewCompat.LAYOUT_DIRECTION_RTL)
        }

        fabMessage.setOnClickListener {
            val intent = Intent(baseActivity, QuestionFormActivity::class.java)
            // This request code is not handled in onActivityResult, so its result goes to the
            // superclass.
            startActivityForResult(intent, UserQuestionFragment.QUESTION_REQ_CODE)
        }

        val editProfile = requireView().findViewById<AppCompatTextView>(R.id.btn_edit_profile)
        editProfile.background = DrawableUtil.getShapeDrawable(
                14f,
                GradientDrawable.RECTANGLE,
                2,
                Color.WHITE
        )
        // View.foreground exists only from API 23, so older devices get the button without the
        // theme's touch-feedback overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editProfile.foreground = DrawableUtil.getAttributeDrawable(
                    baseActivity!!,
                    R.attr.selectableItemBackground)
        }
        editProfile.setOnClickListener {
            // Request code 101 is the one onActivityResult matches to refetch contact details.
            val intent = Intent(it.context as Activity, EditProfileActivity::class.java)
            startActivityForResult(intent, 101)
        }

        fabMessage.backgroundTintList = ColorStateList.valueOf(getActionColor())
        // Unselected tabs use grey text, the selected tab uses the primary color.
        mTabLayout.setTabTextColors(ContextCompat.getColor(requireContext(), R.color.md_grey_500), getPrimaryColor())
        mTabLayout.setSelectedTabIndicatorColor(getPrimaryColor())

        val headerContainer = requireView().findViewById<ConstraintLayout>(R.id.header_container)
        // Assumes the header background is a LayerDrawable with an item_curve layer that is a
        // GradientDrawable; otherwise either cast throws.
        val drawable = headerContainer.background as LayerDrawable
        val curve = drawable.findDrawableByLayerId(R.id.item_curve) as GradientDrawable
        // mutate gives this drawable its own state, so recoloring it does not change other views
        // that share the same resource.
        curve.mutate()
        curve.setColor(getPrimaryColor())
        // setDrawable by index needs API 23; older versions replace the layer by id instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawable.setDrawable(drawable.findIndexByLayerId(R.id.item_curve), curve)
        } else {
            drawable.setDrawableByLayerId(R.id.item_curve, curve)
        }

        if (profileActivity != null) {
            val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
            profileActivity?.applyToolbar(toolbar)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission binds the header, then, if online, requests contact details; that result
        // arrives through contactDetails and binds again, overwriting the first values.
        meViewModel.userDetails.observe(viewLifecycleOwner, Observer {
            onBindUserDetail(it)

            if (baseActivity?.isNetworkConnected() == true) {
                meViewModel.fetchContactDetail()
            }
        })

        meViewModel.contactDetails.observe(viewLifecycleOwner, Observer {
            onBindUserDetail(it)
        })

        // Starts the chain set up by the two observers above.
        meViewModel.fetchUserDetail()

        // Passing true lets the tab layout rebuild its tabs from getPageTitle whenever the pager's
        // adapter is set or changes, which is what creates the tabs initTabLayout customizes.
        mTabLayout.setupWithViewPager(mViewPager, true)

        // Pages use the child fragment manager, and only the visible page is resumed.
        userPagerAdapter = UserPagerAdapter(childFragmentManager)

        // my questions
        userPagerAdapter.addFragment(UserQuestionFragment.newInstance(), TabItem(tabItemId = R.id.my_question_item_id, tabTitle = getString(R.string.user_menu_my_questions), iconResId = R.drawable.ic_question))

        // points
        userPagerAdapter.addFragment(UserPointFragment.newInstance(), TabItem(tabItemId = R.id.my_point_item_id, tabTitle = getString(R.string.user_menu_points), iconResId = R.drawable.ic_gift))

        // DMC appointments
        userPagerAdapter.addFragment(UserAppointmentFragment.newInstance(), TabItem(tabItemId = R.id.my_appointment_item_id, tabTitle = getString(R.string.title_my_appointments), iconResId = R.drawable.ic_appointment))

        mViewPager.adapter = userPagerAdapter

        // Must follow the adapter assignment; before it getTabAt returns null and every tab is
        // skipped.
        initTabLayout()

    }

    /**
     * Replaces each tab's default view with a custom layout holding a colored title and an
     * optional icon.
     */
    private fun initTabLayout() {

        baseActivity?.let {
            val primaryColor = it.primaryColor
            val unSelectedColor = ColorUtil.getAttributeColor(it, R.attr.tabItemUnSelectedColor)
            val iconColor = it.primaryColor
            val iconUnSelectedColor = ColorUtil.getAttributeColor(it, R.attr.tabItemIconUnSelectedColor)

            val inflater = it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val items = userPagerAdapter.mFragmentTitles
            // Equals the size of mFragmentTitles, because addFragment appends to both lists
            // together.
            val tabCount = userPagerAdapter.count

            for (position in 0 until tabCount) {

                val tabItem = items[position]
                // A tab missing at this position is skipped, leaving its default view.
                val tab = mTabLayout.getTabAt(position) ?: continue

                val iconResId = tabItem.iconResId

                val view = inflater.inflate(R.layout.custom_tab_item_view, mTabLayout, false)

                val title = view.findViewById<TextView>(R.id.item_title)
                title.setTextColor(DrawableUtil.getTabTextColorStateList(primaryColor, unSelectedColor))
                title.text = tabItem.tabTitle

                val icon = view.findViewById<AppCompatImageView>(R.id.start_icon)
                icon.applyImageColorState(iconColor, iconUnSelectedColor)

                // An id of zero or less means no icon, so the icon view is removed from the
                // layout.
                if (iconResId > 0) {
                    icon.setImageDrawable(ContextCompat.getDrawable(baseActivity!!, iconResId))
                } else {
                    icon.visibility = View.GONE
                }

                tab.customView = view
            }

        }

    }

    /**
     * With a detail it binds straight away with no fetch; with null it asks for contact details,
     * which come back through the contactDetails observer. Needs meViewModel from onCreateView
     * and, for binding, the fragment's view.
     */
    fun refreshUserDetails(userDetail: UserDetail? = null) {
        if (userDetail != null) {
            onBindUserDetail(userDetail)
        } else {
            meViewModel.fetchContactDetail()
        }
    }

    private fun onBindUserDetail(userDetail: UserDetail) {
        mUserDetail = userDetail

        // Null name parts become empty strings; firstName "Sam" with lastName null gives "Sam "
        // with a trailing space.
        textUserName.text = String.format("%s %s", userDetail.firstName  ?: "", userDetail.lastName ?: "")
        val balance = requireView().findViewById<AppCompatTextView>(R.id.text_point_balance)
        // A null balance prints as 0.00; currency "USD" with balance 12.5 gives "USD 12.50", and
        // the default locale can change the decimal separator, e.g. "12,50".
        balance.text = String.format(Locale.getDefault(), "%s %s",
                userDetail.currency,
                String.format(Locale.getDefault(), "%.2f", userDetail.pointsBalance?.toDouble() ?: 0.0))

        val avatar = requireView().findViewById<RoundedImageView>(R.id.img_profile)
        // The same profile icon is shown while loading and when loading fails.
        val options = RequestOptions()
                .placeholder(R.drawable.ic_user_profile)
                .error(R.drawable.ic_user_profile)
                .centerCrop()

        avatar.onBindThumbnailImage(userDetail.contactImage, options)

    }

    /**
     * Only request 101 with RESULT_OK triggers a refetch; every other request, including the
     * question form, goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            101 -> {
                if (resultCode == Activity.RESULT_OK) {
                    meViewModel.fetchContactDetail()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Fragment instances are created up front and kept in a list, so getItem always returns the
     * same instance for a position.
     */
    inner class UserPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val mFragments: ArrayList<Fragment> = arrayListOf()

        /**
         * Public so initTabLayout can read each tab's title and icon; index i describes the
         * fragment at index i.
         */
        val mFragmentTitles: ArrayList<TabItem> = arrayListOf()


        /**
         * Appending to both lists in one call keeps fragments and tab items aligned by index.
         */
        fun addFragment(fragment: Fragment, title: TabItem) {
            mFragments.add(fragment)
            mFragmentTitles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitles[position].tabTitle
        }

        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }

        override fun getCount(): Int {
            return mFragments.size
        }
    }

    companion object {
        private const val TAG = "MeFragment"

        /**
         * Attaches an empty arguments bundle; nothing is put into it.
         */
        fun newInstance(): MeFragment {

            val args = Bundle()

            val fragment = MeFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
