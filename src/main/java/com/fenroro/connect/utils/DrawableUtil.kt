package com.fenroro.connect.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Shapes and colour states built in code, for views whose colours come from the app config.
 */
object DrawableUtil {

    fun getShapeDrawable(radius: Float, color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is in pixels.
            cornerRadius = radius
            setColor(color)
        }

    /**
     * The stroke width is in pixels; a width of 0 draws no border.
     */
    fun getShapeDrawable(radius: Float, color: Int, strokeWidth: Int, strokeColor: Int): GradientDrawable =
        getShapeDrawable(radius, color).apply { setStroke(strokeWidth, strokeColor) }

    /**
     * radii holds x/y pairs for the top-left, top-right, bottom-right and bottom-left corners.
     */
    fun getShapeDrawable(radii: FloatArray, color: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Eight values; floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f) rounds only the top corners.
            cornerRadii = radii
            setColor(color)
        }

    fun getOvalShapeDrawable(color: Int): Drawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }

    /**
     * The drawable a theme attribute points at, e.g. selectableItemBackground; null if unset.
     */
    fun getAttributeDrawable(context: Context, @AttrRes attr: Int): Drawable? {
        val typedValue = TypedValue()
        // An attribute holding an inline colour has no resource id, so it also gives null.
        if (!context.theme.resolveAttribute(attr, typedValue, true) || typedValue.resourceId == 0) return null
        return ContextCompat.getDrawable(context, typedValue.resourceId)
    }

    /**
     * A tinted copy, so other users of the same drawable resource keep their colour.
     */
    fun applyDrawableColor(drawable: Drawable?, color: Int): Drawable? =
        drawable?.let { DrawableCompat.wrap(it.mutate()).apply { DrawableCompat.setTint(this, color) } }

    /**
     * Selected is listed first because the empty state set matches every state; in the other order
     * the unselected colour would always win.
     */
    fun getTabTextColorStateList(selectedColor: Int, unSelectedColor: Int): ColorStateList =
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(selectedColor, unSelectedColor)
        )
}
