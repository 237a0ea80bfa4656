/*
 * Base row holder whose click helper passes the current adapter position to the listener, skipping
 * clicks while the holder has no position; subclasses bind items.
 */
package com.fenroro.connect.helper.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewHolder<T>(view: View, protected val onViewClickListener: OnViewClickListener?) : RecyclerView.ViewHolder(view) {

    protected fun onClickPerform(v: View) {
        val position = adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        onViewClickListener?.onViewClick(this, v, position)
    }

    abstract fun onBindViewHolder(item: T, position: Int)
}
