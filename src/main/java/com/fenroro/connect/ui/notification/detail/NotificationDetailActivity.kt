/*
 * Shows one notification whose id arrives as an intent extra, loading it through
 * NotificationViewModel and rendering its title, an HTML body in a WebView, and its creation date
 * and time. Links with an http or https scheme open in an external browser and do not navigate the
 * WebView. A missing or non-positive id, or any API error, shows a toast and closes the screen.
 * After fetchAppConfiguration, initAppConfiguration tints the status bar and toolbar with the
 * configured primary color.
 */
package com.fenroro.connect.ui.notification.detail

import android.os.Build
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenroro.connect.R
import com.fenroro.connect.extension.openChromeBrowser
import com.fenroro.connect.extension.setNavigationTint
import com.fenroro.connect.extension.toast
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.notification.NotificationResponse
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.ui.notification.NotificationViewModel
import com.fenroro.connect.utils.StyleUtil

class NotificationDetailActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key; only a positive value triggers a fetch.
         */
        const val NOTIFICATION_ID = "notification_id"
    }

    private lateinit var mViewModel: NotificationViewModel

    /**
     * Holds the most recently bound detail, set in onBindNotificationDetail.
     */
    private var notificationDetail: NotificationResponse.Data? = null

    private var notificationId: Int = 0

    private lateinit var webView: WebView
    private lateinit var textTime: TextView
    private lateinit var textTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StyleUtil.statusBarLightMode(this, true)

        setContentView(R.layout.activity_notification_detail)

        val toolbar: Toolbar = findViewById(R.id.app_toolbar)
        setUpToolbar(toolbar)

        webView = findViewById(R.id.web_view)
        // Turn off the vertical scroll bar
        webView.setVerticalScrollBarEnabled(false)
        // Get the webview settings
        val webSettings: WebSettings = webView.getSettings()
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false)
        }
        webView.webChromeClient = WebChromeClient()
        // Web links open in the external browser; everything else loads in the WebView
        webView.webViewClient = object : WebViewClient() {
            // Older String overload, kept alongside the request overload below with the same rule;
            // returning true stops the WebView from loading, false lets it load the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    this@NotificationDetailActivity.openChromeBrowser(url)
                    true
                } else {
                    false
                }
            }

            // Newer request-based overload; a null request or URL falls through to false.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()

                return if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    this@NotificationDetailActivity.openChromeBrowser(url)
                    true
                } else {
                    false
                }
            }
        }
        webSettings.setSupportZoom(false)
        webSettings.setBuiltInZoomControls(true)
        textTime = findViewById(R.id.text_time)
        textTitle = findViewById(R.id.text_title)

        // The provider returns an existing instance after recreation, so the factory runs only the
        // first time and baseView is reassigned to this activity on every onCreate.
        mViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(aClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return NotificationViewModel(dataManager, this@NotificationDetailActivity) as T
            }
        }).get(NotificationViewModel::class.java).also { it.baseView = this }
        val bundle = intent.extras
        // Null extras or a missing key both yield 0, which the check below treats as invalid.
        notificationId = bundle?.getInt(NOTIFICATION_ID) ?: 0

        mViewModel.detail.observe(this, Observer {
            hideProgressDialog()
            onBindNotificationDetail(it)
        })
        // Whatever the error text, the user sees the same fixed toast and the screen closes.
        mViewModel.errorMessage.observe(this, Observer {
            this@NotificationDetailActivity.toast("Notification not found")
            onBackPressed()
        })

        // Ids of 0 or below never reach the network.
        if (notificationId > 0) {
            showProgressDialog()
            mViewModel.fetchNotificationDetail(notificationId)
        } else {
            toast("Notification not found")
            onBackPressed()
        }
        // Runs even on the invalid-id path after onBackPressed.
        fetchAppConfiguration()
    }

    override fun initAppConfiguration(configDetail: AppConfigDetail) {
        super.initAppConfiguration(configDetail)
        val primaryColor = configDetail.primaryColorInt
        StyleUtil.setStatusBarColor(this, primaryColor)
        val toolbar: Toolbar = findViewById(R.id.app_toolbar)
        toolbar.setNavigationTint(primaryColor)
    }

    private fun onBindNotificationDetail(detail: NotificationResponse.Data) {
        notificationDetail = detail
        textTitle.text = detail.title
        
        val content = detail.messageContent ?: ""
        // A null body becomes an empty document; with a null base URL, relative links resolve
        // against about:blank.
        val html = "<html><body>$content</body></html>"
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

        val date = detail.createdDate ?: ""
        val time = detail.createdTime ?: ""

        // If both fields are null, the label shows a single space.
        textTime.text = String.format("%s %s", date, time)
    }
}
