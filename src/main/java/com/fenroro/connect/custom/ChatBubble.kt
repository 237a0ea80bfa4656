/*
 * A MaterialCardView subclass whose onDraw only calls the parent's, so it draws exactly like a
 * MaterialCardView.
 */
package com.fenroro.connect.custom

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView

class ChatBubble @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : MaterialCardView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)
    }
}
