package com.fenroro.connect.utils

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

/**
 * Builds a StateListDrawable; states are matched in the order disabled, pressed, selected, then
 * normal for everything else. A state without a drawable is left out.
 */
class StateDrawableBuilder {
    private var normalDrawable: Drawable? = null
    private var disabledDrawable: Drawable? = null
    private var selectedDrawable: Drawable? = null
    private var pressedDrawable: Drawable? = null

    fun setNormalDrawable(drawable: Drawable) = apply { normalDrawable = drawable }
    fun setDisabledDrawable(drawable: Drawable) = apply { disabledDrawable = drawable }
    fun setSelectedDrawable(drawable: Drawable) = apply { selectedDrawable = drawable }
    fun setPressedDrawable(drawable: Drawable) = apply { pressedDrawable = drawable }

    fun build(): StateListDrawable = StateListDrawable().apply {
        // The minus sign means "not enabled".
        disabledDrawable?.let { addState(intArrayOf(-android.R.attr.state_enabled), it) }
        pressedDrawable?.let { addState(intArrayOf(android.R.attr.state_pressed), it) }
        selectedDrawable?.let { addState(intArrayOf(android.R.attr.state_selected), it) }
        // The empty state set matches any state, so it must come last: StateListDrawable uses the
        // first state that matches.
        normalDrawable?.let { addState(intArrayOf(), it) }
    }
}
