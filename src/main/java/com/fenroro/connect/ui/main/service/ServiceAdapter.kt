/*
 * Shows a list of service entries in a RecyclerView, each built from one layout with a thumbnail,
 * a name and a short description. Even and odd positions get mirrored horizontal margins, so each
 * item's margins are fixed once, when its holder is created. A tap on an item goes to the holder's
 * click handling, then to the adapter's anonymous listener, which looks up the item at that
 * position and passes it to the optional external listener.
 */
package com.fenroro.connect.ui.main.service

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.fenroro.connect.R
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.service.ServiceResponse

class ServiceAdapter(
    context: Context,
    onRecyclerViewClickListener: OnRecyclerViewClickListener<ServiceResponse.Data>?
) : BaseRecyclerViewAdapter<ServiceResponse.Data, BaseRecyclerViewHolder<ServiceResponse.Data>>(
    context,
    onRecyclerViewClickListener
) {

    /**
     * Gives 0 for even positions and 1 for odd ones (position 5 gives 1), so RecyclerView reuses a
     * holder only for a position of the same parity and the margins set at creation stay correct.
     */
    override fun getItemViewType(position: Int): Int = position % 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<ServiceResponse.Data> {
        val view = inflater.inflate(R.layout.service_item_view_3, parent, false)
        // The cast works because inflating with the RecyclerView as parent gives the view the
        // parent's layout params.
        val params = view.layoutParams as RecyclerView.LayoutParams
        // Even items put inline_horizontal_margin at the start and activity_hm_sm at the end, and
        // odd items swap the two.
        if (viewType == 0) {
            params.marginStart = context.resources.getDimensionPixelSize(R.dimen.inline_horizontal_margin)
            params.marginEnd = context.resources.getDimensionPixelSize(R.dimen.activity_hm_sm)
        } else {
            params.marginStart = context.resources.getDimensionPixelSize(R.dimen.activity_hm_sm)
            params.marginEnd = context.resources.getDimensionPixelSize(R.dimen.inline_horizontal_margin)
        }
        // Assigning the params back applies the new margins to the view.
        view.layoutParams = params
        return ServiceViewHolder(
            view,
            object : OnViewClickListener {
                override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                    // The item is looked up by the position at click time, and the click is
                    // dropped when no listener was given.
                    onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
                }
            },
            primaryColor
        )
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<ServiceResponse.Data>, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    class ServiceViewHolder(
        view: View,
        onViewClickListener: OnViewClickListener,
        private val primaryColor: Int
    ) : BaseRecyclerViewHolder<ServiceResponse.Data>(view, onViewClickListener) {
        private var imgIcon: ImageView = view.findViewById(R.id.img_icon)
        private var textTitle: TextView = view.findViewById(R.id.text_name)
        private var textShortDesc: TextView = view.findViewById(R.id.text_short_desc)

        init {
            view.setOnClickListener(this::onClickPerform)
        }

        override fun onBindViewHolder(item: ServiceResponse.Data, position: Int) {
            // The same error drawable is shown when the image is null, while it loads and when
            // loading fails, and the loaded image is center-cropped.
            val options = RequestOptions()
                .fallback(R.drawable.img_error_drawable)
                .placeholder(R.drawable.img_error_drawable)
                .error(R.drawable.img_error_drawable)
                .centerCrop()
            imgIcon.onBindThumbnailImage(item.image, options)
            textTitle.text = item.name
            textShortDesc.text = item.shortDescription
        }
    }
}
