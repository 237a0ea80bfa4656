/*
 * Shows a list of service categories, each row with a title and a thumbnail, and turns taps into
 * item clicks. onCreateViewHolder inflates one row layout and passes the adapter itself to each
 * holder as its click listener. onBindViewHolder hands the item at the position to that holder.
 * Taps on the row or on its info icon go through the holder's onClickPerform. onViewClick then
 * looks up the item by position and forwards it, with the tapped view, to the optional listener
 * given at construction.
 */
package com.fenroro.connect.ui.main.home.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.service.ServiceCategory

class ServiceCategoryAdapter(
    context: Context,
    onRecyclerViewClickListener: OnRecyclerViewClickListener<ServiceCategory>?
) : BaseRecyclerViewAdapter<ServiceCategory, BaseRecyclerViewHolder<ServiceCategory>>(
    context,
    onRecyclerViewClickListener
), OnViewClickListener {

    /**
     * viewType is ignored, so every row uses the same layout whatever the view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<ServiceCategory> {
        return CategoryViewHolder(
            parent.inflateView(
                R.layout.service_category_item_view
            ),
            this
        )
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<ServiceCategory>, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    /**
     * Nothing happens when no listener was supplied, because of the safe call; the view argument
     * lets the receiver tell an info-icon tap from a whole-row tap.
     */
    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
        onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
    }

    class CategoryViewHolder(itemView: View, onViewClickListener: OnViewClickListener? = null) :
        BaseRecyclerViewHolder<ServiceCategory>(itemView, onViewClickListener) {

        private val textCategory: TextView
        private val imgCategory: AppCompatImageView

        /**
         * The views are looked up once per holder here rather than on every bind, since holders
         * are reused for many positions.
         */
        init {
            textCategory = itemView.findViewById(R.id.text_title)
            imgCategory = itemView.findViewById(R.id.img_category)
            // This icon and the row itself both report clicks through onClickPerform, so they
            // reach the same handler.
            itemView.findViewById<AppCompatImageView>(R.id.img_info).setOnClickListener { onClickPerform(it) }
            itemView.setOnClickListener { onClickPerform(it) }
        }

        override fun onBindViewHolder(item: ServiceCategory, position: Int) {
            textCategory.text = item.name
            imgCategory.onBindThumbnailImage(item.image)
        }
    }
}
