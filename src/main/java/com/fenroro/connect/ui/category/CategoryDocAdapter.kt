/*
 * Shows a list of doctors in a RecyclerView and diffs list updates by doctor id and by equals. A
 * click on a row's card goes from the view holder through an OnViewClickListener back to the
 * adapter. The adapter looks up the item at that position and forwards it to the optional outer
 * listener.
 */
package com.fenroro.connect.ui.category

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.doctor.DoctorResponse

class CategoryDocAdapter(context: Context,
                         private val onRecyclerViewClickListener: OnRecyclerViewClickListener<DoctorResponse.Data>? = null)
    : ListAdapter<DoctorResponse.Data, BaseRecyclerViewHolder<DoctorResponse.Data>>(DIFF_UTIL) {

    var primaryColor: Int = Color.BLACK

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<DoctorResponse.Data> {
        val view = parent.inflateView(R.layout.ser_doc_item_view_2)
        // One listener is made per view holder, and it looks up the item only when clicked, so it
        // reports whatever item is at that position at that moment.
        return DocViewHolder(view, object : OnViewClickListener {
            override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                // With no outer listener the click is ignored; getItem reads the current list, so
                // the position must lie within it at click time.
                onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
            }

        })
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<DoctorResponse.Data>, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    class DocViewHolder(view: View, onViewClickListener: OnViewClickListener)
        : BaseRecyclerViewHolder<DoctorResponse.Data>(view, onViewClickListener) {

        /**
         * The views are looked up once, when the holder is created, and are reused on every
         * rebind.
         */
        private val imgIcon: ImageView = view.findViewById(R.id.img_icon)
        private val textTitle: TextView = view.findViewById(R.id.text_name)
        private val textSpeciality: TextView = view.findViewById(R.id.text_speciality)


        init {
            val cardContainer = view.findViewById<ConstraintLayout>(R.id.doc_card_container)
            // Only the card container gets a listener here, so taps on the card go through the
            // base holder's onClickPerform.
            cardContainer.setOnClickListener { onClickPerform(it) }
        }

        override fun onBindViewHolder(item: DoctorResponse.Data, position: Int) {

            // One doctor drawable serves as the placeholder while loading, as the error image, and
            // as the fallback when the image is null; the image is center-cropped.
            imgIcon.onBindThumbnailImage(item.image, RequestOptions()
                    .fallback(R.drawable.doctor_error_drawable)
                    .placeholder(R.drawable.doctor_error_drawable)
                    .error(R.drawable.doctor_error_drawable)
                    .centerCrop()
            )
            textTitle.text = item.fullName
            textSpeciality.text = item.concatSpeciality
        }

    }

    companion object {
        /**
         * For example, two items with id 5 but a changed fullName count as the same item with
         * changed contents, so that row is rebound instead of being removed and inserted again.
         */
        val DIFF_UTIL = object : DiffUtil.ItemCallback<DoctorResponse.Data>() {
            override fun areItemsTheSame(oldItem: DoctorResponse.Data, newItem: DoctorResponse.Data): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: DoctorResponse.Data, newItem: DoctorResponse.Data): Boolean {
                return oldItem == newItem
            }

        }
    }
}
