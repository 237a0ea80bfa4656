/*
 * Binds one received attachment message in the chat list. The constructor styles everything that
 * does not change between rows: the date pill in the primary colour at half alpha, the grey circle
 * behind the attachment icon, the bubble drawable chosen by layout direction and view type, and
 * the click forwarding. onBindView then fills only per-item text. A custom Spannable factory on
 * the message view keeps the span built in onBindView, so that Linkify can add its links to that
 * same text.
 */
package com.fenroro.connect.ui.main.appointment.chat

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Spannable
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.extension.setChatBackgroundTint
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.utils.ColorUtil
import com.fenroro.connect.utils.DimensionUtil
import com.fenroro.connect.utils.DrawableUtil

class DoctorAttachmentVH(
    view: View, viewType: Int,
    rtlEnabled: Boolean, primaryColor: Int, onViewClickListener: OnViewClickListener
) : RecyclerView.ViewHolder(view) {

    private var textMessage: TextView
    private var imgAttachment: ImageView
    private val textTitle: TextView
    private var textReceiverDate: TextView
    private var textFileName: TextView

    init {
        textTitle = view.findViewById(R.id.text_section_title)
        textTitle.setTextColor(Color.WHITE)
        textTitle.background = DrawableUtil.getShapeDrawable(
            DimensionUtil.dpToPx(textTitle.context, 6F),
            ColorUtil.adjustAlpha(primaryColor, 0.5f)
        )

        textReceiverDate = view.findViewById(R.id.text_receiver_date)
        textMessage = view.findViewById(R.id.text_msg_content)
        textFileName = view.findViewById(R.id.text_attachment_name)
        imgAttachment = view.findViewById<ImageView>(R.id.img_attachment).apply {
            background =
                DrawableUtil.getOvalShapeDrawable(ContextCompat.getColor(context, R.color.md_grey_300))
            ImageViewCompat.setImageTintList(
                this,
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.md_grey_400))
            )
        }

        view.findViewById<ViewGroup>(R.id.receiver_msg_container).apply {
            // view type 6 uses the bubble without a tail
            val bgResource = if (rtlEnabled) {
                if (viewType == ChatAdapter.ITEM_RECEIVED_ATTACHMENT_SERIES)
                    R.drawable.chat_end_bubble_no_tail
                else R.drawable.chat_end_bubble
            } else {
                if (viewType == ChatAdapter.ITEM_RECEIVED_ATTACHMENT_SERIES)
                    R.drawable.chat_start_bubble_no_tail
                else R.drawable.chat_start_bubble
            }
            background = ContextCompat.getDrawable(view.context, bgResource)

            setChatBackgroundTint(ContextCompat.getColor(itemView.context, R.color.md_grey_200))

            setOnClickListener {
                // A row that was removed or is waiting for layout reports NO_POSITION, and such a
                // click is dropped instead of sending a stale index.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onViewClickListener.onViewClick(this@DoctorAttachmentVH, it, position)
                }
            }
        }

        // With BufferType.SPANNABLE, TextView passes the text through this factory; returning the
        // given Spannable instead of a copy keeps the span object from chatReceivedSpan, and
        // LinkifyCompat later adds its links to it.
        textMessage.setSpannableFactory(object : Spannable.Factory() {
            override fun newSpannable(source: CharSequence?): Spannable {
                return source as? Spannable ?: super.newSpannable(source)
            }
        })

    }

    fun onBindView(item: ApptMessage) {
        // A message flagged todayDate shows the literal "TODAY"; any other message shows its
        // createdDate string.
        textTitle.text = if (item.todayDate) "TODAY" else item.createdDate
        textTitle.isVisible = item.showDateSection

        textFileName.setText(item.fileName, TextView.BufferType.SPANNABLE)

        // The message view and the separate date view swap: when there is no text, createdTime
        // appears on its own in textReceiverDate instead.
        textMessage.isVisible = !item.message.isNullOrEmpty()
        textMessage.setText(
            ColorUtil.chatReceivedSpan(item.message, item.createdTime),
            TextView.BufferType.SPANNABLE
        )
        textReceiverDate.text = item.createdTime
        textReceiverDate.isVisible = item.message.isNullOrEmpty()

        // Runs after setText so the links attach to the text just bound; Linkify.ALL turns on
        // every pattern type Linkify supports.
        LinkifyCompat.addLinks(textMessage, Linkify.ALL)
    }
}
