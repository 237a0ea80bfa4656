/*
 * Shows doctors in a RecyclerView list whose updates are diffed through DIFF_UTIL; each row is
 * inflated from ser_doc_item_view_2 and filled with the doctor's photo, full name and speciality
 * text. A tap on a row's card container is handed to the base holder's onClickPerform, and the
 * holder was built with the adapter's OnViewClickListener. That listener looks up the item at the
 * tapped position and forwards it, with the holder, view and position, to the optional
 * OnRecyclerViewClickListener.
 */
package com.fenroro.connect.ui.speciality.detail

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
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

class SpecDocAdapter(
    context: Context,
    val onRecyclerViewClickListener: OnRecyclerViewClickListener<DoctorResponse.Data>? = null
) : ListAdapter<DoctorResponse.Data, BaseRecyclerViewHolder<DoctorResponse.Data>>(
    DIFF_UTIL
) {

    /**
     * Read only in onCreateViewHolder and passed to each new holder, so set it before the list is
     * first shown; holders already created keep the value they got.
     */
    var primaryColor: Int = Color.BLACK

    companion object {
        val DIFF_UTIL = object : DiffUtil.ItemCallback<DoctorResponse.Data>() {
            override fun areItemsTheSame(
                oldItem: DoctorResponse.Data,
                newItem: DoctorResponse.Data
            ): Boolean {
                // Identity is the id alone, so a doctor whose other fields changed but whose id
                // stayed keeps its row and is rebound rather than removed and re-added.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: DoctorResponse.Data,
                newItem: DoctorResponse.Data
            ): Boolean {
                // Uses equals on the items; when it returns false for two items with the same id,
                // DiffUtil rebinds that row.
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseRecyclerViewHolder<DoctorResponse.Data> {
        val inflateView = parent.inflateView(R.layout.ser_doc_item_view_2)
        return DocViewHolder(inflateView, object : OnViewClickListener {
            override fun onViewClick(
                viewHolder: RecyclerView.ViewHolder,
                view: View,
                position: Int
            ) {
                // getItem reads the adapter's current list at the position passed in, so that
                // position must still be in range when the click arrives; nothing is sent when no
                // listener was given.
                onRecyclerViewClickListener?.onItemViewClick(
                    getItem(position),
                    viewHolder, view, position
                )
            }

        }, primaryColor)
    }

    override fun onBindViewHolder(
        holder: BaseRecyclerViewHolder<DoctorResponse.Data>,
        position: Int
    ) {
        holder.onBindViewHolder(getItem(position), position)
    }

    class DocViewHolder(
        view: View, onViewClickListener: OnViewClickListener,
        @ColorInt primaryColor: Int
    ) : BaseRecyclerViewHolder<DoctorResponse.Data>(view, onViewClickListener) {

        init {
            // Only the card container gets a click listener, so taps on other parts of the row are
            // not forwarded.
            itemView.findViewById<ConstraintLayout>(R.id.doc_card_container).setOnClickListener {
                onClickPerform(it)
            }
        }
        private val imgIcon = itemView.findViewById<ImageView>(R.id.img_icon)
        private val textTitle = itemView.findViewById<TextView>(R.id.text_name)
        private val textSpeciality = itemView.findViewById<TextView>(R.id.text_speciality)

        override fun onBindViewHolder(item: DoctorResponse.Data, position: Int) {
            // Glide shows the same drawable as the placeholder while loading, the fallback when
            // item.image is null, and the error image when loading fails; centerCrop fills the
            // view and crops any overflow.
            imgIcon.onBindThumbnailImage(
                item.image, RequestOptions().fallback(R.drawable.doctor_error_drawable)
                    .placeholder(R.drawable.doctor_error_drawable)
                    .error(R.drawable.doctor_error_drawable)
                    .centerCrop()
            )
            textTitle.text = item.fullName
            textSpeciality.text = item.concatSpeciality
        }
    }

}
