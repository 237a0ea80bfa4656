/*
 * Extension functions that restyle and resize views from a given color or screen fraction:
 * inflating layouts into a parent, sizing an app bar, reporting when it collapses, pushing a
 * toolbar below the status bar, and tinting toolbar icons, chat bubble backgrounds, bottom
 * navigation and tab states. Each call works only on the view it extends and keeps no shared
 * state, apart from the closure variables the offset listener carries between callbacks.
 */
package com.fenroro.connect.extension

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.fenroro.connect.R
import com.fenroro.connect.utils.DimensionUtil

/**
 * The parent supplies the layout params, but attachToRoot is false, so the caller must add the
 * returned view itself.
 */
fun ViewGroup.inflateView(layoutIdRes: Int): View {
    val layoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    return layoutInflater.inflate(layoutIdRes, this, false)
}

/**
 * Same as above, but uses a supplied inflater instead of looking one up from the context.
 */
fun ViewGroup.inflateView(inflater: LayoutInflater, layoutIdRes: Int): View {
    return inflater.inflate(layoutIdRes, this, false)
}

/**
 * height is a fraction of the screen height: 2000 px times 0.35 gives 700 px. It is applied only
 * when the bar sits in a CoordinatorLayout; otherwise nothing changes. Reassigning layoutParams
 * makes the new height take effect.
 */
fun AppBarLayout.updateHeight(height: Float = 0.35F) {
    val layoutParams = this.layoutParams
    if (layoutParams is CoordinatorLayout.LayoutParams) {
        layoutParams.height = (this.resources.displayMetrics.heightPixels * height).toInt()
        this.layoutParams = layoutParams
    }
}

/**
 * scrollRange is read once, on the first callback, and reused after that. The bar is fully
 * collapsed when the offset equals minus the range: range 300 and offset -300 sum to 0 and report
 * false. Any other offset reports true only on the first change away from collapsed, because
 * isLogoHidden starts true. The collapsed case reports false on every callback at that position.
 */
fun AppBarLayout.addOnOffsetListener(updateView: (showLogo: Boolean) -> Unit) {

    var scrollRange = -1
    var isLogoHidden = true

    this.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            if (scrollRange == -1) {
                scrollRange = appBarLayout.totalScrollRange
            }
            if (scrollRange + verticalOffset == 0) {
                updateView(false)
                isLogoHidden = true
            } else if (isLogoHidden) {
                updateView(true)
                isLogoHidden = false
            }
        }
    })
}

/**
 * Pushes the toolbar down by the status bar height, only on API 21 and up and only inside a
 * CollapsingToolbarLayout.
 */
fun Toolbar.setUpToolbarMarginTop() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val layoutParams = this.layoutParams
        if (layoutParams is CollapsingToolbarLayout.LayoutParams) {
            val marginTop = DimensionUtil.getStatusBarHeight(this.context)
            layoutParams.setMargins(0, marginTop, 0, 0)
            this.layoutParams = layoutParams
        }
        println("####layoutParams => $layoutParams")
    }
}

/**
 * mutate() keeps the tint from spreading to other drawables that share the same constant state.
 */
fun Toolbar.setNavigationTint(tintColor: Int) {
    navigationIcon?.apply {
        mutate()
        DrawableCompat.setTint(this, tintColor)
    }
}

/**
 * SRC_ATOP keeps each icon's shape and paints it in primaryColor. Direct ImageButton children get
 * the filter at once. Icons of action menu items are set through post, so that change runs later,
 * from the view's message queue.
 */
fun Toolbar.colorizeToolbar(primaryColor: Int){

    val colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
    for(i in 0 until this.childCount){
        val v = this.getChildAt(i)

        if(v is ImageButton){
            v.drawable.colorFilter = colorFilter
        }

        if(v is ActionMenuView){
            for(j in 0 until v.childCount){
                val innerView = v.getChildAt (j);
                if(innerView is ActionMenuItemView){
                    for(k in 0 until innerView.compoundDrawables.count()){
                        if(innerView.compoundDrawables[k] != null) {
                            innerView.post {
                                innerView.compoundDrawables[k]!!.colorFilter = colorFilter
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Precondition: the background is a LayerDrawable holding chat_bg, and on older APIs chat_tail as
 * well; any other drawable type fails the cast. The layer drawable and each layer are mutated
 * first, so other views using the same resource keep their color.
 */
fun ViewGroup.setChatBackgroundTint(primaryColor: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        (this.background as LayerDrawable).apply {
            mutate()
            findDrawableByLayerId(R.id.chat_tail)?.mutate()?.setTint(primaryColor)
            findDrawableByLayerId(R.id.chat_bg).mutate().setTint(primaryColor)
            this@setChatBackgroundTint.background = this
        }
    } else {
        (this.background as LayerDrawable).apply {
            mutate()
            findDrawableByLayerId(R.id.chat_tail).mutate().colorFilter =
                PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
            findDrawableByLayerId(R.id.chat_bg).mutate().colorFilter =
                PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
            this@setChatBackgroundTint.background = this
        }
    }
}

/**
 * ColorStateList takes the first state spec that matches, so checked items get tintColor and all
 * others get md_grey_500.
 */
fun BottomNavigationView.setIconTint(tintColor: Int) {
    val states = arrayOf(
        intArrayOf(android.R.attr.state_checked),
        intArrayOf(-android.R.attr.state_checked)
    )
    val colors = intArrayOf(tintColor, ContextCompat.getColor(context, R.color.md_grey_500))
    val myList = ColorStateList(states, colors)
    this.itemIconTintList = myList
}

fun BottomNavigationView.setTextColorState(tintColor: Int) {
    val states = arrayOf(
        intArrayOf(android.R.attr.state_checked),
        intArrayOf(-android.R.attr.state_checked)
    )
    val colors = intArrayOf(tintColor, ContextCompat.getColor(context, R.color.md_grey_500))
    val myList = ColorStateList(states, colors)
    this.itemTextColor = myList
}

/**
 * Same two-state list as the bottom navigation helpers, keyed on selected rather than checked.
 */
fun TabLayout.setTabTextColorState(tintColor: Int) {
    val states = arrayOf(
        intArrayOf(android.R.attr.state_selected),
        intArrayOf(-android.R.attr.state_selected)
    )
    val colors = intArrayOf(tintColor, ContextCompat.getColor(context, R.color.md_grey_500))
    val myList = ColorStateList(states, colors)
    this.tabTextColors = myList
}
