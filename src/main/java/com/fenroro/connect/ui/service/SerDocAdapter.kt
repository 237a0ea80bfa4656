/*
 * Shows a list of doctor entries in a RecyclerView, each row with a thumbnail, full name and
 * speciality line. The adapter inflates the row layout for each new holder. It gives each
 * DocViewHolder a click listener that turns the clicked position back into its data item and
 * passes it to the optional outer listener. All binding is left to the holder, which reads the
 * image, name and speciality from the item.
 */
package com.fenroro.connect.ui.service

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.fenroro.connect.R
import com.fenroro.connect.extension.onBindThumbnailImage
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.doctor.DoctorResponse

class SerDocAdapter(context: Context,onRecyclerViewClickListener:OnRecyclerViewClickListener<DoctorResponse.Data>?): BaseRecyclerViewAdapter<DoctorResponse.Data,BaseRecyclerViewHolder<DoctorResponse.Data>>(context,onRecyclerViewClickListener){


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<DoctorResponse.Data> {
        val view = inflater.inflate(R.layout.ser_doc_item_view_2,parent,false)
        // Maps a view click back to the item at the reported position. When no outer listener was
        // given, the click is simply dropped.
        val listener = object : OnViewClickListener {
            override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                onRecyclerViewClickListener?.onItemViewClick(getItem(position),viewHolder,view,position)
            }

        }
        return DocViewHolder(view = view,onViewClickListener =  listener,primaryColor =  primaryColor)
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<DoctorResponse.Data>, position: Int) {
        // The holder does all the binding; the adapter only looks up the item for this position.
        return viewHolder.onBindViewHolder(getItem(position),position)
    }

    class DocViewHolder(view:View,onViewClickListener: OnViewClickListener, primaryColor:Int): BaseRecyclerViewHolder<DoctorResponse.Data>(view,onViewClickListener){
        private val imgIcon: ImageView = view.findViewById(R.id.img_icon)
        private val textTitle: TextView = view.findViewById(R.id.text_name)
        private val textSpeciality: TextView = view.findViewById(R.id.text_speciality)
        init {
            // Clicks are taken on the card container rather than on the holder's root view, and
            // are handed to the base holder's onClickPerform.
            view.findViewById<ConstraintLayout>(R.id.doc_card_container)
                .setOnClickListener(::onClickPerform)
        }
        override fun onBindViewHolder(item: DoctorResponse.Data, position: Int) {
            val thumb = item.image
            // The same doctor drawable is used while loading, for a null image and for a failed
            // load, so the icon slot shows it in each of these cases.
            val options = RequestOptions()
                .fallback(R.drawable.doctor_error_drawable)
                .placeholder(R.drawable.doctor_error_drawable)
                .error(R.drawable.doctor_error_drawable)
                .centerCrop()
            imgIcon.onBindThumbnailImage(thumb,requestOptions = options)
            textTitle.text = item.fullName
            textSpeciality.text = item.concatSpeciality
            // GONE rather than INVISIBLE frees the speciality line's space, so a doctor with null
            // or empty specialities shows only the name.
            textSpeciality.visibility =  if(!item.concatSpeciality.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

    }
}
