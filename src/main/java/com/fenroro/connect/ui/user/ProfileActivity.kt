/*
 * Sets up a profile screen. Before its layout is inflated, it gives the status bar a non-dark
 * style. It also offers a helper that registers a toolbar with the base activity and tints the
 * toolbar white.
 */
package com.fenroro.connect.ui.user

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.fenroro.connect.R
import com.fenroro.connect.extension.colorizeToolbar
import com.fenroro.connect.ui.BaseActivity
import com.fenroro.connect.utils.StyleUtil

class ProfileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The status bar is set up before the layout is inflated. With false, API 23 and above use
        // primaryColor for the bar.
        setStatusFlag(false)
        setContentView(R.layout.activity_profile)
    }

    fun applyToolbar(toolbar: Toolbar) {
        setUpToolbar(toolbar)
        toolbar.colorizeToolbar(android.graphics.Color.WHITE)
    }

    /**
     * When dark is true, API 23 and above use tool_bar_color, and when it is false they use
     * primaryColor. On API 21 and 22, primaryColor is used whatever dark is. The light-mode status
     * bar call is skipped entirely while night mode is on.
     */
    private fun setStatusFlag(dark: Boolean) {
        val nightModeFlags =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES) {
            StyleUtil.statusBarLightMode(this@ProfileActivity, dark)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = if (dark) ContextCompat.getColor(
                this,
                R.color.tool_bar_color
            ) else primaryColor
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = primaryColor
        }
    }

}
