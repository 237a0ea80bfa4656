/*
 * Sets a view's height to 1.4 times half the screen width, so 1080 px wide gives 756 px.
 */
package com.fenroro.connect.ui.main.home.adapter

import android.view.View

internal fun View.updateHeight() {
    layoutParams = layoutParams.apply {
        val defaultSizeCalculation = (resources.displayMetrics.widthPixels / 2) * 1.4F
        height = defaultSizeCalculation.toInt()
    }
}
