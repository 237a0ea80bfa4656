/*
 * Renders one received chat message row from the doctor. The constructor finds the views, styles
 * the date header and picks the bubble drawable once for the holder's whole life, then installs a
 * click listener. onBindView fills the same views again each time the row is reused. Clicks on the
 * bubble go to the shared OnViewClickListener with the holder's current adapter position.
 */
package com.fenroro.connect.ui.main.appointment.chat

import android.graphics.Color
import android.text.Spannable
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.extension.setChatBackgroundTint
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DimensionUtil
import com.fenroro.connect.utils.DrawableUtil

class DoctorViewHolder(
    view: View,
    viewType: Int,
    rtlEnabled: Boolean,
    primaryColor: Int,
    onViewClickListener: OnViewClickListener
) : RecyclerView.ViewHolder(view) {

    private val textMessage: TextView
    private val textTitle: TextView
    private val textReceiverDate: TextView

    init {
        textTitle = view.findViewById(R.id.text_section_title)
        textTitle.setTextColor(Color.WHITE)
        textTitle.background = DrawableUtil
            .getShapeDrawable(
                DimensionUtil.dpToPx(textTitle.context, 6f),
                ColorUtil.adjustAlpha(primaryColor, 0.5f)
            )

        textReceiverDate = view.findViewById(R.id.text_receiver_date)
        textMessage = view.findViewById(R.id.text_receiver_msg)

        val chatBackground = view.findViewById<ViewGroup>(R.id.receiver_msg_container)
        // Received bubbles sit on the end side when rtlEnabled and on the start side otherwise,
        // and ITEM_RECEIVED_MSG_SERIES picks the tailless variant, so rtlEnabled false with that
        // viewType gives chat_start_bubble_no_tail.
        chatBackground.setBackground(
            ContextCompat.getDrawable(
                view.context,
                if (rtlEnabled) {
                    if (viewType == ChatAdapter.ITEM_RECEIVED_MSG_SERIES)
                        R.drawable.chat_end_bubble_no_tail else R.drawable.chat_end_bubble
                } else {
                    if (viewType == ChatAdapter.ITEM_RECEIVED_MSG_SERIES)
                        R.drawable.chat_start_bubble_no_tail else R.drawable.chat_start_bubble
                }
            )
        )

        chatBackground.setChatBackgroundTint(
            ContextCompat.getColor(
                itemView.context,
                R.color.md_grey_200
            )
        )
        chatBackground.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The position is read when the click happens, not captured at bind time, so it
                // stays correct after items shift; NO_POSITION, seen while the holder is being
                // removed or before layout, is dropped here.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION)
                    onViewClickListener.onViewClick(
                        this@DoctorViewHolder,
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

    fun onBindView(item: ApptMessage) {
        // Any day other than today shows createdDate as given, and GONE rather than INVISIBLE
        // makes the hidden header take no space when showDateSection is false.
        textTitle.text = if (item.todayDate) "TODAY" else item.createdDate
        textTitle.visibility = if (item.showDateSection) View.VISIBLE else View.GONE
        textMessage.setText(
            ColorUtil.chatReceivedSpan(item.message, item.createdTime),
            TextView.BufferType.SPANNABLE
        )
        textReceiverDate.text = item.createdTime

        // Links are added after setText because setText replaces the text; with the factory above,
        // the link spans land on the same Spannable that chatReceivedSpan returned.
        LinkifyCompat.addLinks(textMessage, Linkify.ALL)
    }
}
