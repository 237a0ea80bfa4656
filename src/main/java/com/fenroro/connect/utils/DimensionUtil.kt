package com.fenroro.connect.utils

import android.content.Context
import android.util.TypedValue

object DimensionUtil {

    fun dpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * The system's status bar height in pixels, or 0 where the platform does not define one.
     */
    fun getStatusBarHeight(context: Context): Int {
        // Looked up by name in the framework's resources; an id of 0 means the dimension was not
        // found.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }
}
