/*
 * Shows specialities as a diffed list of rows, each with a title and a close icon tinted with the
 * given colour. Each row is created with a callback that runs when its icon is clicked. The
 * callback looks up the current item at the holder's position and forwards it, with the holder and
 * the clicked view, to the optional listener. No other part of the row reports clicks.
 */
package com.fenroro.connect.ui.doctor.list

import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.extension.setImageTintColor
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.speciality.SpecialityResponse

class FilterSpecialityAdapter(
    @ColorInt private val primaryColor: Int,
    private val recyclerViewClickListener: OnRecyclerViewClickListener<SpecialityResponse.Data>? = null
) : ListAdapter<SpecialityResponse.Data, FilterSpecialityAdapter.SpecialityVH>(DIFF_UTIL) {

    companion object {
        val DIFF_UTIL = object : DiffUtil.ItemCallback<SpecialityResponse.Data>() {
            override fun areItemsTheSame(
                oldItem: SpecialityResponse.Data,
                newItem: SpecialityResponse.Data
            ): Boolean {
                // Items are matched by id alone, so entries with equal ids, including two null
                // ids, count as the same row.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(
                oldItem: SpecialityResponse.Data,
                newItem: SpecialityResponse.Data
            ): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * getItem runs at click time, not bind time, so the listener gets whichever item sits at that
     * position after any list update. With no listener, the click is dropped.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SpecialityVH(parent.inflateView(R.layout.specialist_filter_list_item), primaryColor) { vh, v, position ->
            recyclerViewClickListener?.onItemViewClick(getItem(position), vh, v, position)
        }

    override fun onBindViewHolder(holder: SpecialityVH, position: Int) {
        holder.onBind(getItem(position))
    }

    class SpecialityVH(
        view: View,
        @ColorInt private val primaryColor: Int,
        private val callback: (SpecialityVH, View, Int) -> Unit,
    ) : RecyclerView.ViewHolder(view) {

        private val textTitle = itemView.findViewById<AppCompatTextView>(R.id.text_title)
        private val imgClose = itemView.findViewById<AppCompatImageView>(R.id.img_close)

        init {
            // The colour is the same for every row, so the tint is set once per holder here rather
            // than on each bind.
            imgClose.setImageTintColor(primaryColor)
            imgClose.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    callback(this, it, position)
                }
            }
        }

        fun onBind(data: SpecialityResponse.Data) {
            textTitle.text = data.name
        }
    }
}
