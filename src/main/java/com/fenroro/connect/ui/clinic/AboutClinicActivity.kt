/*
 * Shows a clinic's about screen built from the app configuration. onCreate finds the views, sets
 * click handlers, creates the view model, shows the progress bar and then asks the view model to
 * fetch the config. When appConfig emits, onAppConfigSuccess tints the status bar and toolbar,
 * shows only the social icons and contact rows that have values, renders the HTML description and
 * swaps the progress bar for the content. When error emits, a dialog that cannot be dismissed
 * appears, and its OK button closes the screen. mConfigDetail is shared with the social icon
 * listeners, so those icons do nothing until the config has arrived.
 */
package com.fenroro.connect.ui.clinic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.custom.TabItem
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.extension.onBindImage
import com.fenroro.connect.extension.openChromeBrowser
import com.fenroro.connect.extension.openDialApp
import com.fenroro.connect.extension.openEmailApp
import com.fenroro.connect.extension.setImageTintColor
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.toast
import com.fenroro.connect.helper.VMFactory
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.mvvm.IBaseView
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.DividerItemDecorator
import com.fenroro.connect.utils.LocaleHelper
import com.fenroro.connect.utils.StyleUtil
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class AboutClinicActivity : BaseActivity(), IBaseView {

    /**
     * Starts with no items and gets its rows only in onAppConfigSuccess.
     */
    lateinit var adapter: ContactAdapter

    private lateinit var progressBar: ProgressBar
    private lateinit var imgFb: AppCompatImageView
    private lateinit var imgInstagram: AppCompatImageView
    private lateinit var imgTwitter: AppCompatImageView
    private lateinit var textDescription: AppCompatTextView
    private lateinit var mNestedScroll: NestedScrollView

    /**
     * Stays null until onAppConfigSuccess runs. The three social click listeners read it, so a tap
     * that comes earlier does nothing.
     */
    private var mConfigDetail: AppConfigDetail? = null
    lateinit var mViewModel: AboutViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_clinic)

        StyleUtil.statusBarLightMode(this, true)

        setUpToolbar(findViewById(R.id.app_toolbar))

        imgFb = findViewById(R.id.img_ic_fb)
        imgInstagram = findViewById(R.id.img_ic_insta)
        imgTwitter = findViewById(R.id.img_ic_twitter)
        // Each listener checks both the config and its own link, so a null or empty link opens
        // nothing even if the icon is somehow visible.
        imgFb.setOnClickListener {
            mConfigDetail?.let {
                if (!it.facebookLink.isNullOrEmpty()) {
                    openChromeBrowser(it.facebookLink)
                }
            }
        }
        imgInstagram.setOnClickListener {
            mConfigDetail?.let {
                if (!it.instagramLink.isNullOrEmpty()) {
                    openChromeBrowser(it.instagramLink)
                }
            }
        }
        imgTwitter.setOnClickListener {
            mConfigDetail?.let {
                if (!it.twitterLink.isNullOrEmpty()) {
                    openChromeBrowser(it.twitterLink)
                }
            }
        }
        textDescription = findViewById(R.id.text_title)
        mNestedScroll = findViewById(R.id.nested_scroll_view)
        // progressTintList exists only from API 21, so older devices keep the default progress
        // color.
        progressBar = findViewById<ProgressBar>(R.id.progress_bar).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.progressTintList = ColorStateList.valueOf(Color.WHITE)
            }
        }

        // The factory builds AboutViewModel with dataManager. ViewModelProvider returns the same
        // instance to this activity across configuration changes.
        mViewModel = ViewModelProvider(this,
                VMFactory { AboutViewModel(dataManager) }).get(AboutViewModel::class.java)

        // No adapter-level listener is passed. Row taps are handled by the OnViewClickListener
        // that each holder gets in onCreateViewHolder.
        adapter = ContactAdapter(this, null)
        findViewById<RecyclerView>(R.id.rv_contact).let { view ->
            ContextCompat.getDrawable(this, R.drawable.simple_divider_line)?.let {
                view.addItemDecoration(DividerItemDecorator(it))
            }
            view.layoutManager = LinearLayoutManager(this)
            view.adapter = adapter
        }
        mViewModel.run {
            appConfig.observe(this@AboutClinicActivity, Observer {
                onAppConfigSuccess(it)
            })
            // setCancelable(false) and setCanceledOnTouchOutside(false) leave OK as the only way
            // out, and OK finishes the activity.
            error.observe(this@AboutClinicActivity, Observer {
                val dialog = AlertDialog.Builder(this@AboutClinicActivity)
                        .setMessage(it)
                        .setPositiveButton(R.string.ok) { _, _ ->
                            finish()
                        }.create()
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            })
        }

        // The content stays hidden until onAppConfigSuccess calls this with false. On the error
        // path the progress bar stays up behind the dialog.
        progressBarVisibility(true)
        mViewModel.fetchLocalAppConfig()
    }

    /**
     * Fills the whole screen from one config. It also stores the config in mConfigDetail so the
     * social icon taps can use it.
     */
    private fun onAppConfigSuccess(configDetail: AppConfigDetail) {
        StyleUtil.setStatusBarColor(this, configDetail.primaryColorInt)
        mConfigDetail = configDetail
        findViewById<Toolbar>(R.id.app_toolbar).setNavigationTint(configDetail.primaryColorInt)

        findViewById<ImageView>(R.id.img_logo).onBindImage(configDetail.logo)

        // Each icon is GONE when its link is null or empty. For example, if only instagramLink is
        // set, only the Instagram icon shows.
        val isFacebook = !configDetail.facebookLink.isNullOrEmpty()
        imgFb.visibility = if (isFacebook) View.VISIBLE else View.GONE

        val isInstagram = !configDetail.instagramLink.isNullOrEmpty()
        imgInstagram.visibility = if (isInstagram) View.VISIBLE else View.GONE

        val isTwitter = !configDetail.twitterLink.isNullOrEmpty()
        imgTwitter.visibility = if (isTwitter) View.VISIBLE else View.GONE

        // The follow label shows when at least one of the three social icons is visible and hides
        // when none are.
        findViewById<View>(R.id.text_follow).visibility = if (isFacebook || isInstagram || isTwitter) View.VISIBLE
        else View.GONE

        // With RTL enabled, the description and address are read from the ...Ar fields instead of
        // the plain ones.
        val isRtlEnabled = LocaleHelper.isRtlEnabled(this)
        val aboutClinic = if (isRtlEnabled) configDetail.aboutClinicAr else configDetail.aboutClinic
        // When the chosen text is null or empty, text_title keeps whatever the layout gave it.
        if (!aboutClinic.isNullOrEmpty()) {
            // Needed so that links inside the parsed HTML react to taps.
            textDescription.movementMethod = LinkMovementMethod.getInstance()
            // From API 24 the two-argument fromHtml is used. Older devices fall back to the
            // single-argument form.
            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(aboutClinic, Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(aboutClinic)
            textDescription.setText(spanned, TextView.BufferType.SPANNABLE)
        }

        // Rows always follow the order phone, email, website, address, and empty values are
        // skipped. A config with only email and address gives two rows, email first.
        var list = ArrayList<TabItem>()
        if (!configDetail.contactNumber.isNullOrEmpty()) {
            list.add(TabItem(R.id.item_phone, configDetail.contactNumber!!, R.drawable.ic_call))
        }
        if (!configDetail.email.isNullOrEmpty()) {
            list.add(TabItem(R.id.item_email, configDetail.email!!, R.drawable.ic_mail_outline_24dp))
        }
        if (!configDetail.website.isNullOrEmpty()) {
            list.add(TabItem(R.id.item_website, configDetail.website!!, R.drawable.ic_globe_svg))
        }
        val address = if (isRtlEnabled) configDetail.addressAr else configDetail.address
        if (!address.isNullOrEmpty()) {
            list.add(TabItem(R.id.item_address, address, R.drawable.ic_near_me_24dp))
        }

        // The colors are set before addItems because onCreateViewHolder reads primaryColor when it
        // builds holders for the new rows.
        adapter.run {
            primaryColor = configDetail.primaryColorInt
            actionColor = configDetail.actionColorInt
            addItems(list)
        }
        progressBarVisibility(false)
    }

    /**
     * Only one of the progress bar and the scrolling content is visible at any time.
     */
    private fun progressBarVisibility(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        mNestedScroll.visibility = if (visible) View.GONE else View.VISIBLE
    }

    /**
     * Declared inner so its click code can call the activity's openChromeBrowser, startActivity
     * and packageManager.
     */
    inner class ContactAdapter(context: Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<TabItem>?) :
            BaseRecyclerViewAdapter<TabItem, BaseRecyclerViewHolder<TabItem>>(context, onRecyclerViewClickListener) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<TabItem> {
            return TabViewHolder(
                    parent.inflateView(inflater, R.layout.layout_address_view),
                    object : OnViewClickListener {
                        override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                            // The position comes from the tapped holder and indexes the list that
                            // addItems supplied.
                            val item = getItem(position)
                            // Each action is chosen by the row's tabItemId, and tabTitle holds the
                            // value to act on. An id that matches none of the four branches does
                            // nothing.
                            when (item.tabItemId) {
                                // The cast works here because this adapter is built with the
                                // activity as its context.
                                R.id.item_phone -> (context as Activity).openDialApp(item.tabTitle)
                                R.id.item_email -> (context as Activity).openEmailApp(item.tabTitle)
                                R.id.item_website -> openChromeBrowser(item.tabTitle)
                                R.id.item_address -> {
                                    try {
                                        // The address is URL-encoded into a geo query at 0,0 so
                                        // Maps searches the text. For example, "12 Main St"
                                        // becomes geo:0,0?q=12+Main+St.
                                        val uriStr = "geo:0,0?q=" + URLEncoder.encode(item.tabTitle, "UTF-8")
                                        val gmmIntentUri = Uri.parse(uriStr)
                                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                        // Limiting the intent to the Google Maps package means
                                        // resolveActivity returns null when that app cannot handle
                                        // it, and the user gets a toast instead of a crash.
                                        mapIntent.setPackage("com.google.android.apps.maps")
                                        if (mapIntent.resolveActivity(packageManager) != null) {
                                            startActivity(mapIntent)
                                        } else {
                                            (context as Activity).toast("Google maps not found")
                                        }
                                    } catch (e: UnsupportedEncodingException) {
                                        // URLEncoder throws this for an unsupported charset name.
                                        // In that case the user only sees a failure toast.
                                        e.printStackTrace()
                                        (context as Activity).toast("Failed to open google maps")
                                    }
                                }
                            }
                        }
                    },
                    primaryColor)
        }

        /**
         * Binding is passed on to the holder with the item at this position.
         */
        override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<TabItem>, position: Int) =
                viewHolder.onBindViewHolder(getItem(position), position)

        inner class TabViewHolder(view: View, onViewClickListener: OnViewClickListener,
                                  primaryColor: Int)
            : BaseRecyclerViewHolder<TabItem>(view, onViewClickListener) {
            private val textValue: AppCompatTextView = view.findViewById(R.id.text_value)
            private val imgIcon: AppCompatImageView = view.findViewById(R.id.img_icon)

            // The tap on the whole row is sent to onClickPerform from the base holder. The icon
            // tint is applied only once, here, so holders made before a color change keep their
            // old tint.
            init {
                view.setOnClickListener(this::onClickPerform)

                imgIcon.setImageTintColor(primaryColor)
            }

            override fun onBindViewHolder(item: TabItem, position: Int) {
                textValue.text = item.tabTitle
                // The icon drawable is set again on every bind because a recycled holder may have
                // shown a different row type before.
                imgIcon.setImageDrawable(ContextCompat.getDrawable(imgIcon.context, item.iconResId))
            }

        }
    }


}
