/*
 * A FrameLayout that inflates an icon-and-title layout and configures it once, during
 * construction, from the ActionButton XML attributes: title text, icon, checked state and icon
 * tint. The init block calls init(), which assigns the lateinit views, so setText can only be used
 * after construction has finished. Enabling or disabling the button is passed on to the icon,
 * whose color state switches between the tint and gray.
 */
package com.fenroro.connect.custom

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.fenroro.connect.R
import com.fenroro.connect.extension.applyImageEnableColorState
import com.fenroro.connect.utils.ColorUtil

class ActionButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var view: View
    private var imgIcon: AppCompatImageView? = null
    private var textTitle: String? = null
    private lateinit var textView: AppCompatTextView

    private var mIconTintColor = Color.WHITE

    private var checked: Boolean = false
    private var checkable: Boolean = false
    private var mIconDrawable: Drawable? = null

    init {
        init(context, attrs)
    }

    /**
     * Forwarding the enabled flag lets the icon's enabled/disabled color state follow the button.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        imgIcon?.isEnabled = enabled
    }

    fun init(context: Context, attrs: AttributeSet?) {

        this.isEnabled = true

        view = View.inflate(context, R.layout.layout_icon_text, this)

        imgIcon = view.findViewById(R.id.imgIcon)

        textView = view.findViewById<View>(R.id.icon_title) as AppCompatTextView
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.ActionButton)
            textTitle = ta.getString(R.styleable.ActionButton_text)

            // From Lollipop on, the drawable is read directly; older versions resolve the resource
            // id through AppCompatResources instead. An id of 0 means the attribute is absent, so
            // the layout's own image is kept.
            mIconDrawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ta.getDrawable(R.styleable.ActionButton_icon)
            } else {
                val iconId = ta.getResourceId(R.styleable.ActionButton_icon, 0)
                if (iconId > 0)
                    AppCompatResources.getDrawable(context, iconId)
                else null
            }
            checked = ta.getBoolean(R.styleable.ActionButton_android_checked, false)
            checkable = ta.getBoolean(R.styleable.ActionButton_android_checkable, false)

            mIconTintColor = ta.getColor(R.styleable.ActionButton_icon_tint, Color.WHITE)

            ta.recycle()
        }

        // The checked attribute is shown through the view's selected state.
        isSelected = checked
        setText(textTitle)

        // White is both the default and the "not set" marker, so an explicit white tint in XML
        // also falls back to the theme's colorAccent.
        if (mIconTintColor != Color.WHITE) {
            imgIcon?.applyImageEnableColorState(mIconTintColor, Color.GRAY)
        } else {
            imgIcon?.applyImageEnableColorState(ColorUtil.getAttributeColor(context, R.attr.colorAccent), Color.GRAY)
        }

        mIconDrawable?.let { imgIcon?.setImageDrawable(it) }
    }


    fun setText(textValue: String?) {
        textView.text = textValue
    }
}
