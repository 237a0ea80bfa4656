/*
 * Binds NotificationResponse.Data items into notification_item_view rows and passes row taps back
 * to the listener given by the activity. Each NotificationViewHolder sends taps on its item_view
 * to the adapter's onViewClick. onViewClick looks up the item at that position and calls
 * onRecyclerViewClickListener with it. Item storage, getItem and inflater come from
 * BaseRecyclerViewAdapter.
 */
package com.fenroro.connect.ui.notification

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.notification.NotificationResponse

class NotificationListAdapter(context: Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<NotificationResponse.Data>) : BaseRecyclerViewAdapter<NotificationResponse.Data, BaseRecyclerViewHolder<NotificationResponse.Data>>(context, onRecyclerViewClickListener), OnViewClickListener {

    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
        // The position arrives already checked against NO_POSITION by the holder. Nothing is
        // called when no click listener was given.
        onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<NotificationResponse.Data> {
        val itemView = inflater.inflate(R.layout.notification_item_view, parent, false)
        return NotificationViewHolder(itemView, this)
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<NotificationResponse.Data>, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    inner class NotificationViewHolder(view: View, onViewClickListener: OnViewClickListener) : BaseRecyclerViewHolder<NotificationResponse.Data>(view, onViewClickListener) {

        private val textTitle: TextView = view.findViewById(R.id.text_title)
        private val textDescription: TextView = view.findViewById(R.id.text_description)
        private val textDate: TextView = view.findViewById(R.id.text_date)

        init {
            // Only the item_view child gets a click listener, so taps elsewhere in the row do
            // nothing.
            view.findViewById<View>(R.id.item_view).setOnClickListener(::onItemClick)
        }

        private fun onItemClick(view: View) {
            // adapterPosition is NO_POSITION while the row is being removed or its data change is
            // not yet laid out. Such taps are dropped instead of reading a wrong item.
            adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                    ?.let { onViewClickListener?.onViewClick(this, view, it) }
        }

        override fun onBindViewHolder(item: NotificationResponse.Data, position: Int) {
            textTitle.text = item.title
            // On API 24 and up the flagged form is used. Older versions use the one-argument form.
            // Both parse messageContent as HTML, and SPANNABLE keeps the resulting styling spans.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textDescription.setText(Html.fromHtml(item.messageContent, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
            } else {
                textDescription.setText(Html.fromHtml(item.messageContent), TextView.BufferType.SPANNABLE)
            }
            // The duration string is shown unchanged in the date field.
            textDate.text = item.duration
        }
    }

}
