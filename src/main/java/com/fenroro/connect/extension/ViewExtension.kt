/*
 * Helpers for measuring and sizing views, converting between dp and px, and giving buttons, text
 * and BottomNavigationView items looks that depend on their state. Each function stands alone and
 * shares no state. dp2px sizes the pre-Lollipop shapes in setButtonDrawable.
 */
package com.fenroro.connect.extension

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.Log
import android.util.StateSet
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenroro.connect.R
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DrawableUtil

inline fun BottomNavigationView.disableShiftMode() {
    // Expects the first child to be the menu view and each of its children to be an item view. A
    // null itemData counts as unchecked.
    val menuView = this.getChildAt(0) as BottomNavigationMenuView
    try {
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i) as BottomNavigationItemView
            item.setShifting(false)
            // set once again checked value, so view will be updated
            val itemData = item.itemData
            item.setChecked(itemData?.isChecked == true)
        }
    } catch (e: NoSuchFieldException) {
        Log.e("ShiftMode", "Unable to get shift mode field", e)
    } catch (e: IllegalStateException) {
        Log.e("ShiftMode", "Unable to change value of shift mode", e)
    }
}

fun View.getViewHeight(): Int {
    val windowManager = context.getSystemService(android.content.Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    val width = size.x
    Log.i("DeviceWH", "####Device Width - $width - Height - ${size.y}")
    // Width is capped at the display width; the height is left unspecified, so the view reports
    // the height its content needs.
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    Log.i("MeasuredWH", "####Measured Width - $measuredWidth - Height - $measuredHeight")
    // The measure call leaves these values on the view until its next layout pass measures it
    // again.
    return measuredHeight
}

private fun View.updateHeightByRatio(wRatio: Int = 2, hRatio: Int = 1) {
    val param = layoutParams

    // The integer division runs first. A width of 1080 with the defaults gives 1080 / 2 * 1 = 540,
    // and 540 times 1.4 = 756 px. layoutParams must already be set.
    param.height = (resources.displayMetrics.widthPixels / wRatio * hRatio * 1.4f).toInt();

    // Reassigning layoutParams makes the view request a new layout, so the new height takes
    // effect.
    layoutParams = param;
}

/**
 * Multiplies by the display density: 8f at density 2.75 gives 22.0 px.
 */
fun Float.dp2px(resource: Resources) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this, resource.displayMetrics
)

/**
 * Inverse of dp2px: 22f at density 2.75 gives 8.0 dp.
 */
fun Float.px2dp(resource: Resources) = this / resource.displayMetrics.density

fun View.setButtonDrawable(tintColor: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val rippleDrawable = ContextCompat.getDrawable(this.context, R.drawable.btn_drawable) as RippleDrawable
        // mutate gives this instance its own state, so recoloring it does not change other users
        // of btn_drawable. Layer 0 must be a GradientDrawable.
        rippleDrawable.mutate()

        val btnSelector = rippleDrawable.getDrawable(0) as GradientDrawable
        btnSelector.mutate()
        btnSelector.setColor(tintColor)
        background = rippleDrawable
    } else {
        val stateDrawable = StateListDrawable()
        // A StateListDrawable uses the first entry that matches, so pressed must be added before
        // WILD_CARD, which matches every state.
        stateDrawable.addState(intArrayOf(android.R.attr.state_pressed),
                DrawableUtil.getShapeDrawable(8f.dp2px(this.context.resources), ColorUtil.manipulateColor(tintColor)))
        stateDrawable.addState(StateSet.WILD_CARD,
                DrawableUtil.getShapeDrawable(8f.dp2px(this.context.resources), tintColor))
        background = stateDrawable
    }
}

inline fun TextView.setTextColorSelectedState(color: Int) {
    // Selected text takes color, and any other state falls through WILD_CARD to md_grey_500.
    setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD),
            intArrayOf(
                    color,
                    ContextCompat.getColor(context, R.color.md_grey_500))
    ))
}
