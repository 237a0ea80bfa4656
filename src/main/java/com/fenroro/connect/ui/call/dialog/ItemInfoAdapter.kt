/*
 * Fills a RecyclerView with ItemInfo rows. Each row inflates appointment_info_item_view, and its
 * holder writes the label and info into two text views. Item storage and getItem come from
 * BaseRecyclerViewAdapter, and every row uses the same view type.
 */
package com.fenroro.connect.ui.call.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder

class ItemInfoAdapter(context: Context) : BaseRecyclerViewAdapter<ItemInfo, BaseRecyclerViewHolder<ItemInfo>>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<ItemInfo> {
        return ItemInfoVH(parent.inflateView(R.layout.appointment_info_item_view))
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<ItemInfo>, position: Int) {
        // Binding is handed to the holder together with the item at this position.
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    class ItemInfoVH(view: View) : BaseRecyclerViewHolder<ItemInfo>(view, null) {
        /**
         * Both text views are looked up once, when the holder is created, and reused for every
         * item later bound to it.
         */
        private val textLabel: TextView = view.findViewById(R.id.text_label)
        private val textInfo: TextView = view.findViewById(R.id.text_info)

        override fun onBindViewHolder(item: ItemInfo, position: Int) {
            textLabel.text = item.label
            textInfo.text = item.info
        }

    }


}
