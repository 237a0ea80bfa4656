/*
 * Lists doctors in doctor_item_view_3 rows that show a photo, the full name and the speciality
 * text, and lets the list be filtered by full name. onCreateViewHolder gives each DocViewHolder a
 * listener that resolves the tapped position to its item with getItem and forwards it to the
 * nullable outer listener. onBindViewHolder delegates to the holder, which loads the image with
 * fixed Glide options and hides the speciality line when it has no text.
 */
package com.fenroro.connect.ui.doctor.list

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
import com.fenroro.connect.model.doctor.DoctorResponse
import java.util.Locale

class DoctorAdapter(context: Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<DoctorResponse.Data>?) : BaseRecyclerViewAdapter<DoctorResponse.Data, BaseRecyclerViewHolder<DoctorResponse.Data>>(context, onRecyclerViewClickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewHolder<DoctorResponse.Data> {
        return DocViewHolder(inflater.inflate(R.layout.doctor_item_view_3, parent, false),
                object : OnViewClickListener {
                    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                        // When no listener was given, the ?. call drops the tap.
                        onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
                    }
                },
                primaryColor)
    }

    override fun onBindViewHolder(viewHolder: BaseRecyclerViewHolder<DoctorResponse.Data>, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    override fun filterBy(keyword: String, t: DoctorResponse.Data): Boolean {
        // Lowercasing follows the device's default locale, and the keyword is compared as given.
        // For example, "Dr. Alpha" becomes "dr. alpha", which matches "alpha" but not "Alpha". A
        // null fullName becomes "", which matches only an empty keyword.
        val string = t.fullName?.lowercase(Locale.getDefault()) ?: ""
        return string.contains(keyword)
    }

    class DocViewHolder(view: View, onViewClickListener: OnViewClickListener, primaryColor: Int) : BaseRecyclerViewHolder<DoctorResponse.Data>(view, onViewClickListener) {

        private val imgIcon = view.findViewById<ImageView>(R.id.img_icon)
        private val textTitle = view.findViewById<TextView>(R.id.text_name)
        private val textSpeciality = view.findViewById<TextView>(R.id.text_speciality)

        init {
            // The listener is on the root view, so a tap anywhere on the row counts as a click.
            view.setOnClickListener(::onClickPerform)
        }

        override fun onBindViewHolder(item: DoctorResponse.Data, position: Int) {
            // Glide shows the same doctor drawable when the image model is null (fallback), while
            // the image loads (placeholder) and when loading fails (error). centerCrop scales the
            // image to fill the view and crops the overflow.
            val requestOptions = RequestOptions()
                    .fallback(R.drawable.doctor_error_drawable)
                    .placeholder(R.drawable.doctor_error_drawable)
                    .error(R.drawable.doctor_error_drawable)
                    .centerCrop()
            imgIcon.onBindThumbnailImage(item.image, requestOptions)
            textTitle.text = item.fullName
            textSpeciality.text = item.concatSpeciality
            // Both branches set the visibility because holders are recycled. Without the VISIBLE
            // branch, a row that was hidden for an item with an empty speciality would stay hidden
            // for the next item that has one.
            textSpeciality.visibility = if (item.concatSpeciality.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
