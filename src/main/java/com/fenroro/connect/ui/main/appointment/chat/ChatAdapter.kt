/*
 * Shows an appointment's chat as a RecyclerView list. getItemViewType sorts each ApptMessage into
 * one of twelve view types by sender, by whether it carries an http attachment, and by its
 * date-section and tail flags. onCreateViewHolder maps each group of three types to one of four
 * layouts and holder classes. Every holder gets the RTL flag, primaryColor and a click listener
 * that looks the message up by adapter position and forwards it to the optional
 * recyclerViewClickListener. The add and delete helpers change the backing list and then send the
 * matching notify call.
 */
package com.fenroro.connect.ui.main.appointment.chat

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewLongClickListener
import com.fenroro.connect.model.message.ApptMessage
import com.fenroro.connect.utils.LocaleHelper

class ChatAdapter(private val context: Context,private val recyclerViewClickListener: OnRecyclerViewClickListener<ApptMessage>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),OnViewClickListener,OnViewLongClickListener {

    /**
     * Read once from the context when the adapter is built.
     */
    val isRtlEnabled = LocaleHelper.isRtlEnabled(context)
    /**
     * Passed by value when a holder is created, so it must be set before the first layout. Holders
     * that already exist keep the colour they were given.
     */
    var primaryColor = Color.WHITE
    /**
     * Backing data: an index in this list is the adapter position used by getItem and by every
     * click listener.
     */
    val list = mutableListOf<ApptMessage>()

    companion object {
        const val ITEM_RECEIVED_MSG_DATE_HEADER = 1
        const val ITEM_RECEIVED_MSG_HEADER = 2
        const val ITEM_PROGRESS = 2
        const val ITEM_RECEIVED_MSG_SERIES = 3
        const val ITEM_RECEIVED_ATTACHMENT_DATE_HEADER = 4
        const val ITEM_RECEIVED_ATTACHMENT_HEADER = 5
        const val ITEM_RECEIVED_ATTACHMENT_SERIES = 6

        const val ITEM_SENT_MSG_DATE_HEADER = 7
        const val ITEM_SENT_MSG_HEADER = 8
        const val ITEM_SENT_MSG_SERIES = 9
        const val ITEM_SENT_ATTACHMENT_DATE_HEADER = 10
        const val ITEM_SENT_ATTACHMENT_HEADER = 11
        const val ITEM_SENT_ATTACHMENT_SERIES = 12

        const val ITEM_PATIENT = 1
    }

    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
        recyclerViewClickListener?.onItemViewClick(getItem(position),viewHolder,view,position)
    }

    /**
     * Long clicks are accepted but do nothing.
     */
    override fun onViewLongClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
    }

    /**
     * Throws IndexOutOfBoundsException for any position outside 0 until list.size.
     */
    fun getItem(position: Int) = list[position]

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        // A message counts as received when its from field contains "doctor". A null from, or any
        // other value, goes to the sent branch.
        return if (item.from?.contains("doctor") == true) {
            // Only attachments whose text starts with "http" use the attachment layouts. A null
            // attachment or any other text is shown as a plain message.
            if (item.attachment?.startsWith("http") == true) {
                // showDateSection wins over tail. For example, a doctor message with an http
                // attachment, showDateSection false and tail true gives 5; with both flags false
                // it gives 6.
                if (item.showDateSection) ITEM_RECEIVED_ATTACHMENT_DATE_HEADER else if (item.tail) ITEM_RECEIVED_ATTACHMENT_HEADER else ITEM_RECEIVED_ATTACHMENT_SERIES
            } else item.showDateSection.let {
                when {
                    it -> ITEM_RECEIVED_MSG_DATE_HEADER
                    item.tail -> ITEM_RECEIVED_MSG_HEADER
                    else -> ITEM_RECEIVED_MSG_SERIES
                }
            }
        } else {
            // Follows the same rule for sent messages, six higher: text gives 7, 8 or 9, and
            // attachments give 10, 11 or 12.
            if (item.attachment?.startsWith("http") == true) {
                if (item.showDateSection) ITEM_SENT_ATTACHMENT_DATE_HEADER else if (item.tail) ITEM_SENT_ATTACHMENT_HEADER else ITEM_SENT_ATTACHMENT_SERIES
            } else item.showDateSection.let {
                when {
                    it -> ITEM_SENT_MSG_DATE_HEADER
                    item.tail -> ITEM_SENT_MSG_HEADER
                    else -> ITEM_SENT_MSG_SERIES
                }
            }
        }
    }


    override fun getItemCount() = list.size

    /**
     * Each branch builds its holder with an inline listener that reads the message from list only
     * when the click happens. The item passed on therefore reflects the list's contents at that
     * moment, not at bind time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Layout resource ids are accepted here as view types, alongside the constants that
            // getItemViewType returns.
            R.layout.user_chat_item_view,ITEM_SENT_MSG_DATE_HEADER,ITEM_SENT_MSG_HEADER,ITEM_SENT_MSG_SERIES -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.user_chat_item_view, parent, false)
                UserViewHolder(view,viewType,isRtlEnabled,primaryColor,
                    object : OnViewClickListener {
                        override fun onViewClick(
                            viewHolder: RecyclerView.ViewHolder,
                            view: View,
                            position: Int
                        ) {
                            recyclerViewClickListener?.onItemViewClick(getItem(position),viewHolder,view,position)
                        }
                    })
            }
            R.layout.user_attachment_item_view,ITEM_SENT_ATTACHMENT_DATE_HEADER,ITEM_SENT_ATTACHMENT_HEADER,ITEM_SENT_ATTACHMENT_SERIES -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.user_attachment_item_view, parent, false)
                UserAttachmentVH(view,viewType,isRtlEnabled,primaryColor,object :
                    OnViewClickListener {
                    override fun onViewClick(
                        viewHolder: RecyclerView.ViewHolder,
                        view: View,
                        position: Int
                    ) {
                        recyclerViewClickListener?.onItemViewClick(getItem(position),viewHolder,view,position)
                    }
                })
            }
            R.layout.doctor_chat_item_view,ITEM_RECEIVED_MSG_DATE_HEADER,ITEM_RECEIVED_MSG_HEADER,ITEM_RECEIVED_MSG_SERIES -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.doctor_chat_item_view, parent, false)

                DoctorViewHolder(view,viewType,isRtlEnabled,primaryColor,object : OnViewClickListener {
                    override fun onViewClick(
                        viewHolder: RecyclerView.ViewHolder,
                        view: View,
                        position: Int
                    ) {
                        recyclerViewClickListener?.onItemViewClick(getItem(position),viewHolder,view,position)
                    }
                })
            }
            R.layout.doctor_attachment_item_view,ITEM_RECEIVED_ATTACHMENT_DATE_HEADER,ITEM_RECEIVED_ATTACHMENT_HEADER,ITEM_RECEIVED_ATTACHMENT_SERIES -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.doctor_attachment_item_view, parent, false)

                DoctorAttachmentVH(view,viewType,isRtlEnabled,primaryColor,object :
                    OnViewClickListener {
                    override fun onViewClick(
                        viewHolder: RecyclerView.ViewHolder,
                        view: View,
                        position: Int
                    ) {
                        recyclerViewClickListener?.onItemViewClick(getItem(position),viewHolder,view,position)
                    }
                })
            }
            ITEM_PROGRESS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.chat_progress_item_view, parent, false)
                ProgressViewHolder( view, primaryColor)
            }
            else -> {
                // Any view type not matched by the branches above ends in this exception.
                throw IllegalArgumentException("View Type not found")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // Dispatches by holder class; a holder of any other class is left unbound.
        if (holder is UserViewHolder) holder.onBindView(item)
        else if (holder is UserAttachmentVH) holder.onBindView(item)
        else if (holder is DoctorViewHolder) holder.onBindView(item)
        else if (holder is DoctorAttachmentVH) holder.onBindView(item)
        else if (holder is ProgressViewHolder) holder.onBindView(item)
    }

    /**
     * Appends after the existing messages and redraws the whole list. Unlike addMessage, it does
     * no id check.
     */
    fun addAllItem(list: List<ApptMessage>) {
        this.list.addAll(list)
        notifyDataSetChanged()
    }


    /**
     * Replaces the whole contents. The elements are copied into list, so later changes to the
     * argument's structure do not reach the adapter.
     */
    fun addItems(list: MutableList<ApptMessage>) {
        this.list.clear()
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    fun addItem(item: ApptMessage) {
        this.list.add(item)
        // After the add, itemCount - 1 is the new last index. With 3 messages, the new one sits at
        // index 3 and notifyItemInserted(3) is sent.
        notifyItemInserted(itemCount -1)
    }

    /**
     * position must lie in 0..list.size; any other value makes add throw before any notify call.
     */
    fun addItemAt(position: Int, item: ApptMessage) {
        this.list.add(position, item)
        notifyItemInserted(position)
    }

    fun removeAt(position: Int) {
        this.list.removeAt(position)
    }

    fun removeAll() {
        this.list.clear()
        this.notifyDataSetChanged()
    }

    fun deleteMessage(deleteMsgId: Int) {
        // indexOfFirst returns -1 when no id matches, and takeIf turns that into null. The run
        // block is then skipped, so an unknown id changes nothing.
        val index = list.indexOfFirst { it.id == deleteMsgId }.takeIf { it>=0 }
        index?.run {
            list.removeAt(this)
            // Only the first message with that id is removed.
            notifyItemRemoved(this)
        }
    }

    fun addMessage(apptMessage: ApptMessage) {
        // If the id is already present, nothing happens, so a repeated message is not shown twice.
        // A new message goes in at index 0, ahead of every current item.
        val item = list.find { it.id == apptMessage.id }
        if (item == null) addItemAt(0,apptMessage)
    }

    inner class ProgressViewHolder(view: View, private val primaryColor: Int) : RecyclerView.ViewHolder(view) {
        private var progressBar: ProgressBar = view.findViewById<ProgressBar>(R.id.progressBar1)

        init {
            // SRC_ATOP keeps the spinner's shape and paints it in the colour passed at creation.
            this.progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
        }

        /**
         * Nothing to bind, because the spinner shows no message data.
         */
        fun onBindView(item: ApptMessage) {

        }
    }
}
