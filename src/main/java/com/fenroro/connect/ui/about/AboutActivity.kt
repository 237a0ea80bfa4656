/*
 * Shows the About screen. onCreate sets a toolbar title and a fixed version label, then asks for
 * the app configuration. When the configuration arrives, initAppConfiguration tints the status bar
 * and toolbar navigation with the primary color. It also makes the logo open the website and turns
 * the address text into a clickable link. textLink has to be assigned in onCreate before that
 * callback, because initWebsiteLink reads it.
 */
package com.fenroro.connect.ui.about

import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.fenroro.connect.R
import com.fenroro.connect.extension.openChromeBrowser
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.StyleUtil

class AboutActivity : BaseActivity() {

    private lateinit var textLink: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.card_background_color))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        StyleUtil.statusBarLightMode(this, true)
        //setting up the toolbar
        setUpToolbar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.item_about_the_app)
        textLink = findViewById<AppCompatTextView>(R.id.text_link)
        // The version is a fixed literal here, so it does not follow the installed package
        // version.
        findViewById<AppCompatTextView>(R.id.text_version).text = String.format("Version %s", "1.0.6")
        //Loading the app configuration
        fetchAppConfiguration()
    }

    public override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        val colorPrimary = configDetail.primaryColorInt
        StyleUtil.setStatusBarColor(this, colorPrimary)
        findViewById<Toolbar>(R.id.toolbar).setNavigationTint(colorPrimary)
        //website url
        findViewById<AppCompatImageView>(R.id.img_logo).setOnClickListener {
            openChromeBrowser(getString(R.string.q_website_url))
        }
        initWebsiteLink()
    }

    private fun initWebsiteLink() {
        val address = getString(R.string.caption_q_address)
        // The SPANNABLE buffer type makes getText return a Spannable. The cast passed to
        // makeUrlSpan below relies on this.
        textLink.setText(address, TextView.BufferType.SPANNABLE)
        // Without a LinkMovementMethod, clickable spans in a TextView do not receive taps.
        textLink.movementMethod = LinkMovementMethod.getInstance()
        ColorUtil.makeUrlSpan(textLink.text as Spannable, address, getString(R.string.q_website_url)
        ) { url -> openChromeBrowser(url) }
    }

}
