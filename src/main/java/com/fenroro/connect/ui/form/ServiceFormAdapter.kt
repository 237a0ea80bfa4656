/*
 * Shows each ServiceData's name in a one-line row and reports taps back together with the tapped
 * item. onCreateViewHolder gives every ServiceVH a click listener that looks the item up by
 * position and forwards it to the listener held by the base adapter. Each holder sends clicks on
 * its whole row to onClickPerform from BaseRecyclerViewHolder, which leads back to that listener.
 */
package com.fenroro.connect.ui.form

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.service.master.ServiceData

/**
 *
 * List adapter showing service names.
 *
 */
class ServiceFormAdapter(context : Context, onRecyclerViewClickListener : OnRecyclerViewClickListener<ServiceData>)
    : BaseRecyclerViewAdapter<ServiceData, ServiceFormAdapter.ServiceVH>(context, onRecyclerViewClickListener) {

    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : ServiceVH {
        return ServiceVH(parent.inflateView(R.layout.master_list_item_1), object : OnViewClickListener {
            override fun onViewClick(viewHolder : RecyclerView.ViewHolder, view : View, position : Int) {
                // The safe call means taps do nothing when no listener is set.
                onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
            }
        })
    }

    override fun onBindViewHolder(viewHolder : ServiceVH, position : Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    inner class ServiceVH(view : View, onViewClickListener : OnViewClickListener)
        : BaseRecyclerViewHolder<ServiceData>(view, onViewClickListener) {

        /**
         * The master_list_item_1 layout must contain a view with id android.R.id.text1, or this
         * lookup fails.
         */
        private val textView : TextView = view.findViewById(android.R.id.text1)

        init {
            // The whole row is clickable, not only the text.
            itemView.setOnClickListener { onClickPerform(it) }
        }

        override fun onBindViewHolder(item : ServiceData, position : Int) {
            textView.text = item.name
        }
    }

}
