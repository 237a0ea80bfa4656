/*
 * A CardView button that inflates a single text view and styles it from CardButton XML attributes:
 * text, text size, text color, stroke and background color. Without a stroke, the card gets a
 * color state list that switches between the background color and a disabled color. With a stroke,
 * it gets a white card and a DrawableUtil shape drawable that uses the stroke color. After
 * construction, setBgColor replaces the card's color state list. updateCardBackgroundColor instead
 * installs a state drawable made from shapes that follow the card's corner radius. The theme's
 * colorAccent is resolved once and is the default background.
 */
package com.fenroro.connect.custom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.fenroro.connect.R
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DrawableUtil
import com.fenroro.connect.utils.StateDrawableBuilder

class CardButton @JvmOverloads constructor(context: Context,
                                           attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0) : CardView(context, attrs, defStyleAttr) {

    private var mStrokeColor: Int = Color.WHITE
    /**
     * This placeholder is replaced by the inflated view in init, so setText always writes to the
     * text view inside the layout.
     */
    private var textView: AppCompatTextView = AppCompatTextView(context)
    private var textColor: Int = Color.WHITE
    private var mBgColor: Int = Color.BLACK
    private var mText: String? = null
    private var mTextSize: Int = 0
    private val accentColor: Int

    private var mStrokeEnabled: Boolean = false

    init {
        accentColor = ColorUtil.getAttributeColor(context, R.attr.colorAccent)

        this.isEnabled = true

        // The selectable-item foreground is only set on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            foreground = DrawableUtil.getAttributeDrawable(context, android.R.attr.selectableItemBackground)
        }

        val view = View.inflate(context, R.layout.sample_button_text_view_1, this).findViewById<View>(android.R.id.text1) as AppCompatTextView
        // The first matching state wins: enabled text is white, and the empty state array matches
        // everything else, giving md_grey_200.
        view.setTextColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()), intArrayOf(Color.WHITE, ContextCompat.getColor(context, R.color.md_grey_200))))

        textView = view


        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.CardButton)
            mText = a.getString(R.styleable.CardButton_text)
            mTextSize = a.getDimensionPixelSize(R.styleable.CardButton_text_size, 0)
            mStrokeEnabled = a.getBoolean(R.styleable.CardButton_strokeEnabled, false)
            // Stroke and text colors are only read when the attribute refers to a color resource.
            // A literal color has no resource id, so the check fails and white is used.
            val strokeColorId = a.getResourceId(R.styleable.CardButton_strokeColor, -1)
            mStrokeColor = if (strokeColorId > 0) a.getColor(R.styleable.CardButton_strokeColor, Color.WHITE) else Color.WHITE
            val tColorId = a.getResourceId(R.styleable.CardButton_text_color, -1)
            textColor = if (tColorId > 0) a.getColor(R.styleable.CardButton_text_color, Color.WHITE) else Color.WHITE
            mBgColor = a.getColor(R.styleable.CardButton_background_color, accentColor)
            a.recycle()
        } else {
            mBgColor = accentColor

        }
        // A size of 0 means the attribute was not set, so the layout's size stays. The value is
        // already in pixels, so it is applied as px.
        if (mTextSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize.toFloat())
        }
        textView.setTextColor(textColor)

        setText(mText)

        // When enabled, the card uses mBgColor; when disabled, it uses md_green_200.
        if (!mStrokeEnabled) {
            setCardBackgroundColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()), intArrayOf(mBgColor, ContextCompat.getColor(context, R.color.md_green_200))))

        } else {
            setCardBackgroundColor(Color.WHITE)
            background = DrawableUtil.getShapeDrawable(14F, Color.WHITE, 2, mStrokeColor)
        }


    }


    fun setText(text: String?) {
        mText = text

        textView.text = mText
    }


    /**
     * Only the card's color state list changes here, and the disabled color is md_grey_50.
     */
    fun setBgColor(color: Int) {
        mBgColor = color
        setCardBackgroundColor(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()), intArrayOf(mBgColor, ContextCompat.getColor(context, R.color.md_grey_50))))
    }

    /**
     * Every shape uses the card's current radius so the corners match. Because color equals
     * mBgColor, the selected and normal states look the same. The pressed state is mBgColor
     * adjusted by ColorUtil with 0.8f, and the disabled state is light gray.
     */
    fun updateCardBackgroundColor(color: Int) {
        mBgColor = color

        val drawableNormal = DrawableUtil.getShapeDrawable(radius, mBgColor)
        val drawableDisabled = DrawableUtil.getShapeDrawable(radius, Color.LTGRAY)
        val selectedBg = DrawableUtil.getShapeDrawable(radius, color)
        val drawablePressed = DrawableUtil.getShapeDrawable(radius, ColorUtil.manipulateColor(mBgColor, 0.8f))

        val drawable = StateDrawableBuilder()
                .setNormalDrawable(drawableNormal)
                .setDisabledDrawable(drawableDisabled)
                .setSelectedDrawable(selectedBg)
                .setPressedDrawable(drawablePressed)
                .build()


        setBackground(drawable);
    }


}
