/*
 * Shows one special offer passed in the launching intent, with a sponsor image, a title and HTML
 * content in a WebView. onCreate sets up the layout and toolbar, then onBindView finds the views,
 * configures the WebView and reads the offer from the intent. If no offer is found, an alert opens
 * whose button closes the screen. Otherwise onBindSponsorDetail stores the offer and fills the
 * views. The image's click listener reads that stored offer, so a click before binding does
 * nothing.
 */
package com.fenroro.connect.ui.main

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.fenroro.connect.R
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.extension.openChromeBrowser
import com.fenroro.connect.extension.showAlertDialog
import com.fenroro.connect.model.home.HomeResponse
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.StyleUtil

class OfferDetailActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key under which callers put the SpecialOffer parcelable; onBindView reads
         * it back with the same key.
         */
        const val SPECIAL_OFFERS = "special_offers"
    }

    private lateinit var imgSponsor: ImageView
    private lateinit var textTitle: TextView
    private lateinit var webView: WebView
    /**
     * Set only by onBindSponsorDetail and null until then, which makes the image click a no-op.
     */
    private var sponsorDetail: HomeResponse.Data.SpecialOffer? = null
    private var offerDetail: HomeResponse.Data.SpecialOffer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.card_background_color))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_detail)
        StyleUtil.statusBarLightMode(this, true)
        setUpToolbar(findViewById<Toolbar>(R.id.app_toolbar))
        onBindView()
    }

    private fun onBindView() {
        imgSponsor = findViewById<AppCompatImageView>(R.id.img_offer).also {
            it.setOnClickListener {
                // The browser opens only for a non-null, non-empty url; a null sponsorDetail
                // yields null here, which counts as empty.
                if (sponsorDetail?.url.isNullOrEmpty().not()) {
                    this@OfferDetailActivity.openChromeBrowser(url = sponsorDetail?.url)
                }
            }
        }
        textTitle = findViewById<AppCompatTextView>(R.id.text_title)
        webView = findViewById<WebView>(R.id.web_view).also { webView ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.isNestedScrollingEnabled = true
            }

            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            val webSettings: WebSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.mediaPlaybackRequiresUserGesture = false
            }
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Every link the page tries to open is handed to the external browser and the
                    // WebView keeps the current page. This overload is called from API 24; the
                    // one below takes the links on earlier levels.
                    if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // A null url is still passed to openChromeBrowser; returning true is what
                        // keeps the WebView from loading the link itself.
                        request.url?.toString().also { url ->
                            this@OfferDetailActivity.openChromeBrowser(url = url)
                        }
                        return true
                    }
                    // Reached when request is null or the device is below Lollipop; the default
                    // lets the WebView handle the link.
                    return super.shouldOverrideUrlLoading(view, request)
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // With no url, returning false leaves loading to the WebView.
                    url ?: return false
                    this@OfferDetailActivity.openChromeBrowser(url = url)
                    return true
                }
            }
            webView.webChromeClient = object : WebChromeClient() {}
            webSettings.setSupportZoom(false)

            webSettings.builtInZoomControls = true
        }

        // getParcelable gives null both when there are no extras and when the key is absent, and
        // both cases take the alert path.
        intent?.extras?.getParcelable<HomeResponse.Data.SpecialOffer>(SPECIAL_OFFERS).also { data ->
            if (data == null) {
                showAlertDialog(null, "Sponsor details not found", DialogInterface.OnClickListener { _, _ ->
                    finish()
                })
            } else {
                onBindSponsorDetail(data)
            }
        }
    }

    private fun onBindSponsorDetail(data: HomeResponse.Data.SpecialOffer) {
        sponsorDetail = data
        imgSponsor.onBindThumbnailImage(data.image)
        textTitle.text = data.title
        // Kotlin's toByteArray uses UTF-8, and the Base64 text lets loadData take characters such
        // as '#' and '%' unchanged. NO_PADDING drops trailing '=' signs, so "<p>" (three bytes)
        // becomes "PHA+". Null content loads an empty page.
        val encodeContent = Base64.encodeToString((data.content ?: "").toByteArray(), Base64.NO_PADDING)
        webView.loadData(encodeContent, "text/html", "base64")
    }


}
