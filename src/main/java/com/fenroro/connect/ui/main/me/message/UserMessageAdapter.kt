/*
 * Shows a user's messages in a RecyclerView using two row layouts, question and appointment,
 * picked per item by MessageDetail.viewType. getItemViewType reports each item's type,
 * onCreateViewHolder inflates the matching layout and builds its holder, and onBindViewHolder
 * passes the item to that holder's own bind method. Each holder tints and underlines its status
 * text once when created, and passes taps on message_container to onClickPerform. The
 * OnViewClickListener built for each holder fetches the item at the reported position and forwards
 * it to the optional OnRecyclerViewClickListener.
 */
package com.fenroro.connect.ui.main.me.message

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.message.MessageDetail

class UserMessageAdapter(
    context: Context,
    onRecyclerViewClickListener: OnRecyclerViewClickListener<MessageDetail>?
) : BaseRecyclerViewAdapter<MessageDetail, BaseRecyclerViewHolder<MessageDetail>>(
    context,
    onRecyclerViewClickListener
) {
    /**
     * The item's own viewType decides which holder onCreateViewHolder builds, so every
     * MessageDetail must carry 1 (appointment) or 2 (question).
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<MessageDetail> {
        when (viewType) {
            TYPE_QUESTION -> {
                val questionView = inflater.inflate(R.layout.question_item_view, parent, false)
                val onViewClickListener: OnViewClickListener = object : OnViewClickListener {
                    // The item is fetched by position only when the tap happens, so the current
                    // list contents are read. When onRecyclerViewClickListener is null, the safe
                    // call makes taps do nothing here.
                    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                        onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
                    }
                }
                return QuestionViewHolder(
                    questionView,
                    onViewClickListener,
                    primaryColor
                )
            }
            TYPE_APPOINTMENT -> {
                val appointmentView = inflater.inflate(R.layout.appointment_item_view, parent, false)
                val onViewClickListener: OnViewClickListener = object : OnViewClickListener {
                    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                        onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
                    }
                }
                return AppointmentViewHolder(
                    appointmentView,
                    onViewClickListener,
                    primaryColor
                )
            }
        }

        // Any other viewType, for example 0, matches neither branch and ends here, so one item
        // with an unknown type makes row creation throw.
        throw IllegalArgumentException("view type not found")
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<MessageDetail>, position: Int) {
        // Binding is delegated to the holder, so the adapter never needs to know which holder
        // class it has.
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    class QuestionViewHolder(
        view: View,
        onViewClickListener: OnViewClickListener,
        primaryColor: Int
    ) : BaseRecyclerViewHolder<MessageDetail>(view, onViewClickListener) {

        /**
         * Both status strings are resolved once per holder and reused on every bind, rather than
         * looked up for each row.
         */
        private val viewReplyMsg = itemView.context.getString(R.string.view_reply)
        private val viewNoReplyMsg = itemView.context.getString(R.string.view_no_reply)
        private val textType: TextView = itemView.findViewById(R.id.text_type)
        private val textQuestion: TextView = itemView.findViewById(R.id.text_question)
        private val textDateTime: TextView = itemView.findViewById(R.id.text_date_time)
        private val textStatus: TextView = itemView.findViewById(R.id.text_status)

        init {
            textStatus.setTextColor(primaryColor)
            // OR-ing the flag keeps the paint flags already set and adds underlining on top of
            // them.
            textStatus.paintFlags = textStatus.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            itemView.findViewById<ConstraintLayout>(R.id.message_container).setOnClickListener {
                onClickPerform(
                    it
                )
            }
        }

        override fun onBindViewHolder(item: MessageDetail, position: Int) {
            textQuestion.text = item.message
            // A null sentDate is replaced by an empty string, so the sent_on_concat text still
            // shows, just without a date.
            textDateTime.text = itemView.context.getString(R.string.sent_on_concat, item.sentDate ?: "")
            // The match is exact and case-sensitive: a status of "replied", any other value, or
            // null all show the no-reply text.
            textStatus.text =
                if (item.status == "Replied") viewReplyMsg else viewNoReplyMsg
        }
    }

    class AppointmentViewHolder(
        view: View,
        onViewClickListener: OnViewClickListener,
        primaryColor: Int
    ) : BaseRecyclerViewHolder<MessageDetail>(view, onViewClickListener) {

        private val viewReplyMsg = itemView.context.getString(R.string.view_reply)
        private val viewNoReplyMsg = itemView.context.getString(R.string.view_no_reply)
        private val textAppointmentDate: TextView = itemView.findViewById(R.id.text_appointment_date)
        private val textAppointmentTime: TextView = itemView.findViewById(R.id.text_appointment_time)
        private val textStatus: TextView = itemView.findViewById(R.id.text_status)

        init {
            textStatus.setTextColor(primaryColor)
            textStatus.paintFlags = textStatus.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            itemView.findViewById<ConstraintLayout>(R.id.message_container).setOnClickListener {
                onClickPerform(
                    it
                )
            }
        }

        override fun onBindViewHolder(item: MessageDetail, position: Int) {
            // appointmentDate and appointmentTime are passed as they are, with no null fallback
            // like the one used for sentDate.
            textAppointmentDate.text = itemView.context.getString(R.string.date_concat, item.appointmentDate)
            textAppointmentTime.text = itemView.context.getString(R.string.time_concat, item.appointmentTime)
            textStatus.text =
                if (item.status == "Replied") viewReplyMsg else viewNoReplyMsg
        }
    }

    /**
     * These values must equal what MessageDetail.viewType returns, because getItemViewType
     * forwards that value unchanged.
     */
    companion object {
        // View types reported by MessageDetail.viewType
        private const val TYPE_APPOINTMENT = 1
        private const val TYPE_QUESTION = 2
    }
}
