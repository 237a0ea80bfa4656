/*
 * Displays specialities as rows with a name and an image. ListAdapter uses the DIFF_UTIL callback
 * to work out which rows changed when a new list is submitted. Each holder gets a lambda from
 * onCreateViewHolder. On a click, the holder passes back itself, the view and its current
 * position, and the adapter turns that position into the item before calling the optional
 * listener.
 */
package com.fenroro.connect.ui.speciality

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.model.speciality.SpecialityResponse

class SpecialityAdapter(private val recyclerViewClickListener: OnRecyclerViewClickListener<SpecialityResponse.Data>? = null):
    ListAdapter<SpecialityResponse.Data, SpecialityAdapter.SpecialityVH>(DIFF_UTIL) {
    class SpecialityVH(view: View,callback:(SpecialityVH,View,Int)->Unit) : RecyclerView.ViewHolder(view) {
        private val textCategory: TextView = itemView.findViewById(R.id.text_title)
        private val imgCategory: AppCompatImageView = itemView.findViewById(R.id.img_icon)
        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or is not yet laid
                // out after a data change. Skipping that case keeps getItem from being called with
                // -1.
                if(adapterPosition != RecyclerView.NO_POSITION){
                    callback(this,it,adapterPosition)
                }
            }
        }
        fun onBind(data:SpecialityResponse.Data){
            textCategory.text = data.name
            val thumbNail = data.image
            // Only an error drawable is set, so a failed load shows a plain light grey fill in the
            // icon slot.
            val options = RequestOptions()
                .error(ColorDrawable(ContextCompat.getColor(itemView.context,R.color.md_grey_300)))
                .centerCrop()
            imgCategory.onBindThumbnailImage(thumbnailUrl = thumbNail, requestOptions = options)
        }
    }

    companion object {
        val DIFF_UTIL = object : DiffUtil.ItemCallback<SpecialityResponse.Data>() {

            override fun areContentsTheSame(
                oldItem: SpecialityResponse.Data,
                newItem: SpecialityResponse.Data
            ): Boolean {
                // A row is rebound only when equals reports a difference from the old item.
                return oldItem == newItem
            }

            override fun areItemsTheSame(
                oldItem: SpecialityResponse.Data,
                newItem: SpecialityResponse.Data
            ): Boolean {
                // Items with the same id count as one row that may have moved or changed. For
                // example, id 5 in both lists keeps its holder and is then checked by
                // areContentsTheSame.
                return oldItem.id == newItem.id
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialityVH {
        val view = parent.inflateView(R.layout.speciality_list_item)
        return SpecialityVH(view) { specialityVH, v, pos ->
            recyclerViewClickListener?.onItemViewClick(getItem(pos),specialityVH,v,pos)
        }
    }

    override fun onBindViewHolder(holder: SpecialityVH, position: Int) {
        holder.onBind(getItem(position))
    }
}
