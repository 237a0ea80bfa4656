/*
 * Renders one sent attachment row: file name, optional message text, the time and an optional date
 * header, inside a bubble tinted with primaryColor. The constructor does the one-time styling and
 * picks the bubble drawable from viewType and rtlEnabled. onBindView refreshes the content on each
 * reuse, and create inflates the row layout and builds the holder. Clicks on the bubble go to the
 * shared OnViewClickListener with the current adapter position. Two private extension functions
 * build tinted bubble backgrounds using bRadius.
 */
package com.fenroro.connect.ui.main.appointment.chat

import android.annotation.TargetApi
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.Spannable
import android.text.util.Linkify
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.extension.setChatBackgroundTint
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DimensionUtil
import com.fenroro.connect.utils.DrawableUtil

class UserAttachmentVH (
    view: View,
    viewType: Int,
    rtlEnabled: Boolean,
    primaryColor: Int,
    viewClickListener: OnViewClickListener
) : RecyclerView.ViewHolder(view) {

    private val textFileName: TextView
    private val textMessage: TextView
    private val textTitle: TextView
    private val textSenderDate: TextView
    private val imgAttachment: ImageView
    private val bRadius: Float

    init {
        // bRadius is the bubble corner radius in whole pixels, since getDimensionPixelSize rounds
        // before the float conversion; only the two background-tint functions read it.
        bRadius = view.context.resources.getDimensionPixelSize(R.dimen.chat_bubble_radius).toFloat()

        textTitle = view.findViewById(R.id.text_section_title)
        textTitle.setTextColor(Color.WHITE)
        textTitle.background = DrawableUtil
            .getShapeDrawable(
                DimensionUtil.dpToPx(textTitle.context, 6f),
                ColorUtil.adjustAlpha(primaryColor, 0.5f)
            )

        textSenderDate = view.findViewById(R.id.text_sender_date)
        textMessage = view.findViewById(R.id.text_msg_content)
        textFileName = view.findViewById(R.id.text_file_name)

        imgAttachment = view.findViewById<ImageView>(R.id.img_attachment)
        // The attachment icon gets a translucent black oval behind it and is itself tinted with
        // primaryColor.
        imgAttachment.background = DrawableUtil.getOvalShapeDrawable(ColorUtil.adjustAlpha(Color.BLACK, 0.2f))
        ImageViewCompat.setImageTintList(imgAttachment, ColorStateList.valueOf(primaryColor))

        val chatBackground = view.findViewById<ViewGroup>(R.id.text_atch_msg_container)
        // Sent bubbles use the start-side drawables when rtlEnabled and the end-side ones
        // otherwise, and ITEM_SENT_ATTACHMENT_SERIES picks the tailless variant, so rtlEnabled
        // true with any other viewType gives chat_start_bubble.
        chatBackground.setBackground(
            ContextCompat.getDrawable(
                view.context,
                if (rtlEnabled) {
                    if (viewType == ChatAdapter.ITEM_SENT_ATTACHMENT_SERIES)
                        R.drawable.chat_start_bubble_no_tail else R.drawable.chat_start_bubble
                } else {
                    if (viewType == ChatAdapter.ITEM_SENT_ATTACHMENT_SERIES)
                        R.drawable.chat_end_bubble_no_tail else R.drawable.chat_end_bubble
                }
            )
        )

        chatBackground.setChatBackgroundTint(primaryColor)
        chatBackground.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Position is looked up on each click, and a click while the holder has no adapter
                // position, such as during removal, is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION)
                    viewClickListener.onViewClick(
                        this@UserAttachmentVH,
                        v,
                        position
                    )
            }
        })

        // Keep the spannable passed to setText instead of copying it
        textMessage.setSpannableFactory(object : Spannable.Factory() {
            override fun newSpannable(source: CharSequence?): Spannable {
                if (source is Spannable) {
                    return source
                } else {
                    return super.newSpannable(source)
                }
            }
        })
    }

    /**
     * On API 21 and up the background must already be a RippleDrawable whose layer 0 is a
     * GradientDrawable, or the casts throw. mutate gives this view its own drawable state, so the
     * tint does not reach other views loaded from the same resource. Below API 21 a
     * StateListDrawable is built instead, with ColorUtil.manipulateColor(primaryColor) for the
     * pressed state.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Suppress("DEPRECATION")
    private fun ViewGroup.setBackgroundTintColor(primaryColor: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val rippleDrawable = background as RippleDrawable
            rippleDrawable.mutate()
            val shape = rippleDrawable.getDrawable(0) as GradientDrawable
            shape.mutate()
            shape.setTint(primaryColor)
            background = rippleDrawable
        } else {
            val sld = StateListDrawable()
            // All eight corner radius values are bRadius except the fifth and sixth, which are 0.
            val pressedDrawable = DrawableUtil.getShapeDrawable(
                floatArrayOf(
                    bRadius, bRadius, bRadius, bRadius,
                    0f, 0f, bRadius, bRadius
                ),
                ColorUtil.manipulateColor(primaryColor)
            )
            // The pressed entry must be added before the WILD_CARD entry because StateListDrawable
            // uses the first state that matches, and WILD_CARD matches every state.
            sld.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            val otherDrawable = DrawableUtil.getShapeDrawable(
                floatArrayOf(
                    bRadius, bRadius, bRadius, bRadius,
                    0f, 0f, bRadius, bRadius
                ),
                primaryColor
            )
            sld.addState(StateSet.WILD_CARD, otherDrawable)
            background = sld
        }
    }

    /**
     * Works like setBackgroundTintColor, except that ripple layer 0 is cast to a LayerDrawable and
     * the fallback shapes use bRadius for all eight radius values.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Suppress("DEPRECATION")
    private fun ViewGroup.setBackgroundTintColorV2(primaryColor: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val rippleDrawable = background as RippleDrawable
            rippleDrawable.mutate()
            val shape = rippleDrawable.getDrawable(0) as LayerDrawable
            shape.mutate()
            shape.setTint(primaryColor)
            background = rippleDrawable
        } else {
            val sld = StateListDrawable()
            val pressedDrawable = DrawableUtil.getShapeDrawable(
                floatArrayOf(
                    bRadius, bRadius, bRadius, bRadius,
                    bRadius, bRadius, bRadius, bRadius
                ),
                ColorUtil.manipulateColor(primaryColor)
            )
            sld.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            val otherDrawable = DrawableUtil.getShapeDrawable(
                floatArrayOf(
                    bRadius, bRadius, bRadius, bRadius,
                    bRadius, bRadius, bRadius, bRadius
                ),
                primaryColor
            )
            sld.addState(StateSet.WILD_CARD, otherDrawable)
            background = sld
        }
    }

    fun onBindView(item: ApptMessage) {
        textTitle.text = if (item.todayDate) "TODAY" else item.createdDate
        textTitle.visibility = if (item.showDateSection) View.VISIBLE else View.GONE

        textFileName.text = item.fileName
        // For a null or empty message the text view is hidden and textSenderDate is shown instead;
        // with any message text the reverse holds, so a message of "" gives message GONE and date
        // VISIBLE.
        textMessage.visibility = if (item.message.isNullOrEmpty()) View.GONE else View.VISIBLE
        textMessage.setText(
            ColorUtil.chatSentSpan(item.message, item.createdTime),
            TextView.BufferType.SPANNABLE
        )
        textSenderDate.text = item.createdTime
        // The separate date is only shown when there is no message carrying the time
        textSenderDate.visibility = if (item.message.isNullOrEmpty()) View.VISIBLE else View.GONE

        // Linkify runs after setText so the link spans go onto the Spannable just set, which,
        // through the custom factory, is the same object chatSentSpan returned.
        LinkifyCompat.addLinks(textMessage, Linkify.ALL)
    }

    companion object {
        fun create(
            parent: ViewGroup,
            rtlEnabled: Boolean,
            viewType: Int,
            primaryColor: Int,
            onItemClickListener: OnViewClickListener
        ): UserAttachmentVH {
            // viewType is passed on to pick the bubble shape; the row is always the sent-attachment
            // layout. attachToRoot is false because RecyclerView attaches the row itself.
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.user_attachment_item_view, parent, false)
            // create takes rtlEnabled before viewType, but the constructor takes viewType first,
            // so the arguments are reordered here.
            return UserAttachmentVH(
                view,
                viewType,
                rtlEnabled,
                primaryColor,
                onItemClickListener
            )
        }
    }
}
