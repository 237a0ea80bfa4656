/*
 * A FrameLayout form field that inflates layout_form_edit_text and drives an AutoCompleteTextView
 * with a clear button, an action button and an error label. Construction runs the init block for
 * default colours, then init(context, attrs), which reads the FormEditText attributes into the m*
 * fields and applies them in order: container shapes, button tints, size and length limits,
 * listeners, then text, hint, IME options, input type, lines and enabled state. Focus sets this
 * view's selected state and a shown error sets its activated state. setTintColor recolours the
 * buttons and container later.
 */
package com.fenroro.connect.custom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.util.StateSet
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat

import com.google.android.material.textfield.TextInputLayout
import com.fenroro.connect.R
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DrawableUtil

class FormEditText : FrameLayout {

    private var til:TextInputLayout? = null

    /**
     * Initial text from the text attribute, applied through setText at the end of init.
     */
    private var mInputValue: String? = null
    private var mHintValue: String? = null
    /**
     * Zero means no length filter is installed.
     */
    private var mMaxLength: Int = 0
    /**
     * Pixel size; zero keeps the size from the inflated layout.
     */
    private var mTextSize: Int = 0
    /**
     * Holds the attribute value; setText checks it rather than the edit text's current type, so 0
     * hides the clear button.
     */
    private var mInputType = InputType.TYPE_CLASS_TEXT
    private var mImeOptions: Int = EditorInfo.IME_ACTION_DONE
    private var mInputEnabled: Boolean = true
    private var mLines: Int = 1
    private var mTintColor = 0
    private var mBgColor = 0
    /**
     * Starts false, but any XML use turns it true unless strokeEnabled is set, because the
     * attribute default is true.
     */
    private var mStrokeEnabled: Boolean = false
    /**
     * When false, the hint shows only while the field lacks focus.
     */
    private var mHintVisible: Boolean = true
    /**
     * Used as pixels on every container shape.
     */
    private var mCornerRadius: Float = DEFAULT_CORNER_RADIUS

    /**
     * Replaced in init with md_grey_500 and used only by setTintColor.
     */
    private var disabledColor = Color.GRAY
    private lateinit var btnAction: AppCompatImageView
    var editText: AutoCompleteTextView? = null
    private lateinit var btnClear: AppCompatImageView
    private lateinit var editContainer: ConstraintLayout
    private lateinit var textErrorMessage: AppCompatTextView


    /**
     * Read at click time by the handlers set in setInputType, so it may be set after construction.
     */
    private var onActionClickListener: View.OnClickListener? = null


    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    /**
     * Kotlin runs this block before each secondary constructor body, so these defaults exist
     * before init reads attributes.
     */
    init {
        mBgColor = ContextCompat.getColor(context, R.color.card_background_color)
        mTintColor = ContextCompat.getColor(context, R.color.md_grey_300)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        disabledColor = ContextCompat.getColor(context, R.color.md_grey_500)
        // Inflating with this as root attaches the layout's children to this FrameLayout.
        val view = View.inflate(context, R.layout.layout_form_edit_text, this)

        editContainer = view.findViewById(R.id.edit_container)

        editText = view.findViewById(android.R.id.edit)
        // Each instance gets a fresh id so several fields inflated from one layout don't share
        // android.R.id.edit; the field's state is kept under this view's own id instead (see
        // dispatchSaveInstanceState), as the fresh id differs once the screen is made again.
        val genId = ViewCompat.generateViewId()
        editText?.id = genId

        til = view.findViewById(R.id.til)


        // Clearing goes through setText(null), which also hides this button. Starting unselected
        // gives it the grey tint until the field gains focus.
        btnClear = view.findViewById<AppCompatImageView>(R.id.btn_clear).apply {
            setOnClickListener {
                setText(null)
            }
            isSelected = false
        }

        btnAction = view.findViewById(R.id.btn_action)
        textErrorMessage = view.findViewById<AppCompatTextView>(R.id.text_err_msg).apply {
            visibility = View.GONE
        }
        if (attrs != null) {
            val attr = context.obtainStyledAttributes(attrs, R.styleable.FormEditText)

            mInputValue = attr.getString(R.styleable.FormEditText_text)
            // The dimension is rounded to whole pixels, e.g. 8dp at density 2 gives 16, stored as
            // 16f; the fallback 14 is taken as pixels.
            mCornerRadius = attr.getDimensionPixelSize(R.styleable.FormEditText_cornerRadius, DEFAULT_CORNER_RADIUS.toInt()).toFloat()
            Log.d(TAG, "####CornerRadius -> $mCornerRadius")
            mTextSize = attr.getDimensionPixelSize(R.styleable.FormEditText_textSize, 0)
            mHintValue = attr.getString(R.styleable.FormEditText_hint)
            mMaxLength = attr.getInt(R.styleable.FormEditText_maxLength, 0)
            mInputType = attr.getInt(R.styleable.FormEditText_inputType, InputType.TYPE_CLASS_TEXT)
            mStrokeEnabled = attr.getBoolean(R.styleable.FormEditText_strokeEnabled, true)
            mHintVisible = attr.getBoolean(R.styleable.FormEditText_hintVisible, true)
            // A missing imeOptions attribute keeps the done action.
            mImeOptions = attr.getInt(R.styleable.FormEditText_imeOptions, EditorInfo.IME_ACTION_DONE)
            // Without a tintColor attribute the theme's colorPrimary is used.
            mTintColor = attr.getColor(R.styleable.FormEditText_tintColor, ColorUtil.getAttributeColor(context, R.attr.colorPrimary))
            mBgColor = attr.getColor(R.styleable.FormEditText_bgColor, ContextCompat.getColor(context, R.color.card_background_color))
            mInputEnabled = attr.getBoolean(R.styleable.FormEditText_inputEnable, true)
            mLines = attr.getInt(R.styleable.FormEditText_lines, 1)
            // Every value is read before the TypedArray is recycled, since it can't be used
            // afterwards.
            attr.recycle()
        }

        // Runs after the attributes so the shapes get the parsed radius, background and stroke
        // setting.
        updateContainerTint(mTintColor)
        val disableColor = ContextCompat.getColor(context, R.color.md_grey_500)
        // imageTintList exists from API 21; older devices get a colour filter instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            btnAction.imageTintList = ColorStateList.valueOf(mTintColor)
        } else {
            btnAction.setColorFilter(mTintColor, PorterDuff.Mode.SRC_ATOP)
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The first matching state wins: disabled gives grey, enabled and selected gives the
            // tint, and enabled but unfocused falls to the third entry and is grey too.
            btnClear.imageTintList = ColorStateList(
                    arrayOf(
                            intArrayOf(-android.R.attr.state_enabled),
                            intArrayOf(android.R.attr.state_selected),
                            intArrayOf(-android.R.attr.state_selected)
                    ),
                    intArrayOf(
                            disableColor,
                            mTintColor,
                            disableColor
                    )
            )
        } else {
            // The same order as the branch above, so a disabled field gets grey here too.
            ImageViewCompat.setImageTintList(
                    btnClear, ColorStateList(
                    arrayOf(
                            intArrayOf(-android.R.attr.state_enabled),
                            intArrayOf(android.R.attr.state_selected),
                            intArrayOf(-android.R.attr.state_selected)
                    ),
                    intArrayOf(
                            disableColor,
                            mTintColor,
                            disableColor
                    )
            )
            )
        }

        if (mTextSize > 0) {
            editText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize.toFloat())
        }

        if (mMaxLength > 0) {
            editText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(mMaxLength))
        }

        // The selected flag set here on this view and on the clear button is what the clear
        // button's tint list keys on.
        editText?.setOnFocusChangeListener { _, hasFocus ->
            if (!mHintVisible) editText?.hint = if (hasFocus) null else mHintValue
            isSelected = hasFocus
            btnClear.isSelected = hasFocus
        }

        // Only afterTextChanged does work: it shows the clear button while text is non-empty and
        // the view is enabled.
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val str = s.toString()
                btnClear.visibility = if (str.isNotEmpty() && isEnabled) View.VISIBLE else View.GONE

                if (!isSelected) {
                    isSelected = false
                }

            }
        })

        // Order matters: setText reads isEnabled and mInputType to pick the clear button's
        // visibility, setInputType may make the field unfocusable, and isEnabled goes last so the
        // setEnabled override reaches the configured children.
        setText(mInputValue)
        setHint(mHintValue)
        setImeOptions(mImeOptions)
        setInputType(mInputType)
        // Fixes the field at mLines lines, one by default.
        editText?.setLines(mLines)
        isEnabled = mInputEnabled
    }


    /**
     * Not calling super means the children don't save under their own ids; only the edit text's
     * state is stored, keyed by this view's id. Without an id, or with saving off, nothing is
     * kept.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        if (id != View.NO_ID && isSaveEnabled) editText?.onSaveInstanceState()?.let { container.put(id, it) }
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        // Restore checks only the id, so it finds an entry only if one was saved under it.
        if (id != View.NO_ID) container.get(id)?.let { editText?.onRestoreInstanceState(it) }
    }

    /**
     * Passing the flag to the buttons lets the clear button's disabled tint entry take effect.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        editText?.isEnabled = enabled
        btnClear.isEnabled = enabled
        btnAction.isEnabled = enabled
    }

    /**
     * Mutating keeps changes from reaching other views that share the same background resource.
     * Children 0, 1 and 2 receive in turn a 3 px tint stroke, a 3 px red stroke, and either a grey
     * stroke or a zero-width one; a background that isn't a StateListDrawable, or a child that
     * isn't a GradientDrawable, is left alone.
     */
    private fun updateContainerTint(tintColor: Int) {
        val drawable: Drawable? = editContainer.background
        val states: StateListDrawable? = (drawable as? StateListDrawable)

        if (states != null) {
            states.mutate()
            val normal: GradientDrawable? = (states.getStateDrawable(0) as? GradientDrawable)
            normal?.mutate()
            normal?.cornerRadius = mCornerRadius
            normal?.setColor(mBgColor)
            normal?.setStroke(3, tintColor)
            val error: GradientDrawable? = (states.getStateDrawable(1) as? GradientDrawable)
            error?.mutate()
            error?.cornerRadius = mCornerRadius
            error?.setColor(mBgColor)
            error?.setStroke(3, ContextCompat.getColor(context, R.color.red))
            val disable: GradientDrawable? = (states.getStateDrawable(2) as? GradientDrawable)
            disable?.mutate()
            disable?.cornerRadius = mCornerRadius
            if (mStrokeEnabled) {
                disable?.setColor(mBgColor)
                disable?.setStroke(3, ContextCompat.getColor(context, R.color.md_grey_300))
            } else {
                disable?.setColor(mBgColor)
                disable?.setStroke(0, mBgColor)
            }
        }
    }


    private val stateDrawable: Drawable
        get() {
            Log.d(TAG, "####bgColor -> $mBgColor")
            val normal = if (mStrokeEnabled) {
                DrawableUtil.getShapeDrawable(mCornerRadius, mBgColor, 3, ContextCompat.getColor(context, R.color.md_grey_300))
            } else {
                DrawableUtil.getShapeDrawable(mCornerRadius, mBgColor, 0, mBgColor)
            }
            val error = DrawableUtil.getShapeDrawable(mCornerRadius, mBgColor, 3, ContextCompat.getColor(context, R.color.md_red_500))
            val focused = DrawableUtil.getShapeDrawable(mCornerRadius, mBgColor, 3, ColorUtil.getAttributeColor(context, R.attr.colorPrimary))

            val stateList: StateListDrawable = StateListDrawable()
            stateList.setEnterFadeDuration(100)
            stateList.setExitFadeDuration(100)
            stateList.addState(intArrayOf(android.R.attr.state_selected), focused)
            stateList.addState(intArrayOf(android.R.attr.state_activated), error)
            stateList.addState(intArrayOf(), normal)
            return stateList
        }


    private fun setImeOptions(imeOptions: Int) {
        editText?.imeOptions = imeOptions
    }


    /**
     * The when compares the whole value, so only exact combinations match, e.g. TYPE_CLASS_TEXT or
     * TYPE_TEXT_VARIATION_PASSWORD (1 or 128 = 129). A value with an extra flag falls to else,
     * which hides the action button.
     */
    private fun setInputType(inputType: Int) {
        Log.d(TAG, "####Input Type = $mInputType => $mHintValue")
        editText?.inputType = inputType

        when (inputType) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD -> {
                editText?.isLongClickable = false
                editText?.setTypeface(editText?.typeface, Typeface.NORMAL)
                btnAction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.password_visibility_selector))
                // Toggles between hidden and visible password text
                btnAction.setOnClickListener { view ->
                    val isSelected = btnAction.isSelected
                    // Traced: first click sees isSelected false, switches to visible-password text
                    // and marks the button selected; the next click restores hidden text. The
                    // caller's listener runs after the switch.
                    editText?.inputType = if (isSelected) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    btnAction.isSelected = !isSelected
                    onActionClickListener?.onClick(view)
                }
            }
            // The date value is accepted with or without the datetime class bit. The field can't
            // take focus, so no keyboard opens, and taps on the field or the button both go to
            // onActionClickListener.
            InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, InputType.TYPE_DATETIME_VARIATION_DATE -> {
                editText?.isLongClickable = false
                editText?.isFocusable = false
                editText?.isFocusableInTouchMode = false
                btnAction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_event_black_24dp))
                val onClickListener = OnClickListener { view ->
                    onActionClickListener?.onClick(view)
                }
                btnAction.setOnClickListener(onClickListener)
                editText?.setOnClickListener(onClickListener)
            }
            // Type 0 shows a down arrow and sends taps to the action listener the same way as the
            // date branch.
            0 -> {
                editText?.isLongClickable = false
                editText?.isFocusable = false
                editText?.isFocusableInTouchMode = false
                btnAction.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_down_svg))
                val onClickListener = OnClickListener { view ->
                    onActionClickListener?.onClick(view)
                }
                btnAction.setOnClickListener(onClickListener)
                editText?.setOnClickListener(onClickListener)
            }
            else -> {
                btnAction.setImageDrawable(null)
                btnAction.visibility = View.GONE
            }
        }

    }

    /**
     * When hintVisible is false, a focus change puts back the hint from the attribute, replacing a
     * hint set here.
     */
    fun setHint(hint: String?) {
        editText?.hint = hint
    }

    /**
     * Hidden for null or empty text, a disabled view, or input type 0.
     */
    fun setText(text: String?) {
        editText?.setText(text)
        btnClear.visibility = if (text == null || text.isEmpty() || !isEnabled || mInputType == 0) View.GONE else View.VISIBLE
    }

    @Deprecated("Use setError(message)", replaceWith = ReplaceWith("this.isActivated = true"))
    fun setError() {
        isActivated = true
    }

    /**
     * Returns the label text only while the view is activated. JvmName keeps the property setter
     * from clashing on the JVM with setError(String?).
     */
    var error: String?
        get() = textErrorMessage.text?.toString()?.takeIf { isActivated }
        @JvmName("setErrorMessage") set(message) = setError(message)

    /**
     * Null or empty clears the error: setError("") leaves activated false and the label gone, so
     * error then reads null.
     */
    fun setError(message: String?) {
        isActivated = message?.isNotEmpty() ?: false
        textErrorMessage.text = message
        textErrorMessage.visibility = if (message?.isNotEmpty() == true) View.VISIBLE else View.GONE
    }

    /**
     * Surrounding whitespace is trimmed, so "  abc " gives "abc".
     */
    fun getTextValue(): String = editText?.text.toString().trim()


    val text: String get() = editText?.text.toString().trim()

    /**
     * Receives the action chosen by the imeOptions attribute, done by default.
     */
    fun setOnEditorActionListener(onEditorActionListener: TextView.OnEditorActionListener) {
        editText?.setOnEditorActionListener(onEditorActionListener)
    }

    /**
     * Calls arrive from the password, date and type-0 branches of setInputType.
     */
    fun setActionClickListener(listener: OnClickListener) {
        onActionClickListener = listener
    }

    /**
     * Updates the stored tint first so the action button and container read the new colour.
     */
    fun setTintColor(tintColor: Int) {
        mTintColor = tintColor
        // Here only selected and enabled together gets the tint, and every other state falls to
        // the wildcard disabledColor. ImageViewCompat sets the tint on every API level.
        ImageViewCompat.setImageTintList(btnClear, ColorStateList(
                arrayOf(
                        intArrayOf(android.R.attr.state_selected, android.R.attr.state_enabled),
                        StateSet.WILD_CARD
                ),
                intArrayOf(
                        tintColor,
                        disabledColor
                )
        ))

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            btnAction.imageTintList = ColorStateList.valueOf(mTintColor)
        } else {
            btnAction.setColorFilter(mTintColor, PorterDuff.Mode.SRC_ATOP)
        }

        // Reapplies radius and background with the new stroke colour on the container's normal
        // shape.
        updateContainerTint(tintColor)

    }

    companion object {
        private const val TAG = "FormEditText"
        /**
         * Used as pixels when no cornerRadius attribute is given.
         */
        private const val DEFAULT_CORNER_RADIUS = 14F
    }
}
