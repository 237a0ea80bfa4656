/*
 * Tells DiffUtil how two ApptMessage lists differ. Items match by id, and a matched pair counts as
 * unchanged only when ApptMessage's equals returns true.
 */
package com.fenroro.connect.ui.main.appointment.chat

import androidx.recyclerview.widget.DiffUtil
import com.fenroro.connect.model.message.ApptMessage

/**
 * The constructor takes the new list first and the old list second.
 */
class ChatDiffUtil(private val newList: MutableList<ApptMessage>, private val oldList: MutableList<ApptMessage>) : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]
}
