/*
 * Binds one sent chat message into a chat row. The constructor picks the bubble drawable from
 * rtlEnabled and viewType, tints it with primaryColor, styles the section title and forwards
 * bubble clicks to viewClickListener. onBindView then fills the title, message and time for each
 * item. The message view keeps the Spannable built by chatSentSpan as it is, and links are added
 * onto it.
 */
package com.fenroro.connect.ui.main.appointment.chat

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.Spannable
import android.text.util.Linkify
import android.util.StateSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.extension.setChatBackgroundTint
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.ColorUtil.chatSentSpan
import com.fenroro.connect.utils.DimensionUtil
import com.fenroro.connect.utils.DrawableUtil

class UserViewHolder(
    view: View,
    viewType: Int,
    rtlEnabled: Boolean,
    primaryColor: Int,
    viewClickListener: OnViewClickListener
) : RecyclerView.ViewHolder(view) {

    private var textSenderDate: TextView = view.findViewById(R.id.text_sender_date)
    private var textMessage: TextView = view.findViewById(R.id.text_msg_content)
    /**
     * White title text on a shape with a 6dp radius, filled with primaryColor passed through
     * ColorUtil.adjustAlpha at 0.5f.
     */
    private val textTitle: TextView = view.findViewById<AppCompatTextView>(R.id.text_section_title).apply {
        setTextColor(Color.WHITE)
        background =
            DrawableUtil.getShapeDrawable(
                DimensionUtil.dpToPx(context, 6f),
                ColorUtil.adjustAlpha(primaryColor, 0.5f)
            )
        // the date header is only shown for view type 7
        visibility = if (viewType == ChatAdapter.ITEM_SENT_MSG_DATE_HEADER) View.VISIBLE else View.GONE
    }
    /**
     * Used for all eight radii of the pre-Lollipop shapes, which are x and y for each of the four
     * corners.
     */
    private val bRadius = 10f

    init {

        view.findViewById<ViewGroup>(R.id.msg_layout).apply {
            // view type 9 uses the bubble without a tail
            background = ContextCompat.getDrawable(
                view.context,
                if (rtlEnabled) {
                    if (viewType == ChatAdapter.ITEM_SENT_MSG_SERIES) R.drawable.chat_start_bubble_no_tail else R.drawable.chat_start_bubble
                } else {
                    if (viewType == ChatAdapter.ITEM_SENT_MSG_SERIES) R.drawable.chat_end_bubble_no_tail else R.drawable.chat_end_bubble
                }
            )
            setChatBackgroundTint(primaryColor)

            setOnClickListener {
                // adapterPosition is NO_POSITION while the item is being removed or is not yet
                // laid out, and such clicks are dropped.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION)
                    viewClickListener.onViewClick(this@UserViewHolder, it, position)
            }
        }

        // setText with BufferType.SPANNABLE copies its text through this factory. Returning an
        // existing Spannable unchanged skips that copy, so only other CharSequences are wrapped.
        textMessage.setSpannableFactory(object : Spannable.Factory() {
            override fun newSpannable(source: CharSequence): Spannable {

                return source as? Spannable ?: super.newSpannable(source)
            }
        })
    }

    private fun ViewGroup.setBackgroundTintColor(primaryColor: Int) {

        // Expects a RippleDrawable with a GradientDrawable as layer 0, and any other background
        // makes the casts throw ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            val rippleDrawable: RippleDrawable = background as RippleDrawable

            rippleDrawable.mutate()

            val backgroundGradientDrawable: GradientDrawable =
                rippleDrawable.getDrawable(0) as GradientDrawable

            backgroundGradientDrawable.mutate()

            backgroundGradientDrawable.setTint(primaryColor)

            setBackground(rippleDrawable)
        } else {

            // Pressed must be added before WILD_CARD, because the first matching state wins and
            // the wildcard matches every state.
            val stateListDrawable = StateListDrawable()

            // The pressed state uses ColorUtil.manipulateColor of primaryColor, while the normal
            // state uses primaryColor itself.
            val pressedDrawable =

                DrawableUtil.getShapeDrawable(floatArrayOf(

                    bRadius,
                    bRadius,
                    bRadius,
                    bRadius,
                    bRadius,
                    bRadius,
                    bRadius,
                    bRadius
                ), ColorUtil.manipulateColor(primaryColor))

            stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)


            val normalDrawable =
                DrawableUtil.getShapeDrawable(
                    floatArrayOf(

                        bRadius,
                        bRadius,
                        bRadius,
                        bRadius,
                        bRadius,
                        bRadius,
                        bRadius,
                        bRadius
                    ),
                    primaryColor
                )
            stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable)
            setBackground(stateListDrawable)
        }
    }

    fun onBindView(item: ApptMessage) {

        // Shows TODAY for items flagged todayDate, otherwise the createdDate string as given.
        textTitle.text = if (item.todayDate) "TODAY" else item.createdDate
        textMessage.setText(chatSentSpan(item.message, item.createdTime), TextView.BufferType.SPANNABLE)
        textSenderDate.text = item.createdTime
        // The time still goes into the message through chatSentSpan, while this separate label
        // stays hidden.
        textSenderDate.visibility = View.GONE


        // Runs after setText, because setting new text would drop links added earlier.
        LinkifyCompat.addLinks(textMessage, Linkify.ALL)
    }
}
