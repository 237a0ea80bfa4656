/*
 * Turns a list of service items into rows of doc_ser_item_view, each showing an image, a
 * "category: name" title and a short description. onCreateViewHolder builds a ServiceViewHolder
 * and gives it a listener that maps the tapped adapter position back to its item through getItem
 * and forwards it to the optional outer listener. onBindViewHolder only hands the item to the
 * holder, which fills its views.
 */
package com.fenroro.connect.ui.doctor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.extension.setImageTintColor
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.service.ServiceResponse.Data

class DocSerAdapter(context: Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<Data>?) : BaseRecyclerViewAdapter<Data, BaseRecyclerViewHolder<Data>>(context, onRecyclerViewClickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<Data> {
        return ServiceViewHolder(inflater.inflate(R.layout.doc_ser_item_view, parent, false),
                object : OnViewClickListener {
                    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                        // The outer listener is nullable, so when none was passed the ?. call
                        // skips the forward and taps do nothing.
                        onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
                    }
                }, primaryColor)
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<Data>, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    class ServiceViewHolder(view: View, onViewClickListener: OnViewClickListener, primaryColor: Int) : BaseRecyclerViewHolder<Data>(view, onViewClickListener) {

        private val imgIcon = view.findViewById<ImageView>(R.id.img_icon)
        private val textTitle = view.findViewById<TextView>(R.id.text_name)
        private val textShortDesc = view.findViewById<TextView>(R.id.text_short_desc)

        init {
            val imgArrow: AppCompatImageView = view.findViewById(R.id.img_arrow)
            // The tint does not depend on the item, so it is set once when the holder is created,
            // and rebinding a recycled holder leaves it as is.
            imgArrow.setImageTintColor(primaryColor)
            // The click listener is attached to item_container rather than to the root view, so
            // only taps inside that container reach onClickPerform.
            view.findViewById<ConstraintLayout>(R.id.item_container).setOnClickListener(::onClickPerform)
        }

        override fun onBindViewHolder(item: Data, position: Int) {
            imgIcon.onBindThumbnailImage(item.image)
            // For example, category "Lab" and name "Blood test" give the title "Lab: Blood test".
            textTitle.text = String.format("%s: %s", item.category, item.name)
            textShortDesc.text = item.shortDescription
        }
    }
}
