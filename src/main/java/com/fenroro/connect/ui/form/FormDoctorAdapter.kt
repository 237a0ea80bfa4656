/*
 * Lists doctors as single-line text rows and turns taps on a row into item clicks for the screen.
 * Each row view is inflated in onCreateViewHolder. The row's holder sends taps on the whole row to
 * the base holder's onClickPerform, and the adapter's listener maps the reported position back to
 * a doctor before calling onItemViewClick. filterBy decides whether a doctor matches a search
 * keyword.
 */
package com.fenroro.connect.ui.form

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewHolder
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.speciality.SpecialityResponse

import java.util.Locale

class FormDoctorAdapter(context: Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<SpecialityResponse.Data.Doctor>)
    : BaseRecyclerViewAdapter<SpecialityResponse.Data.Doctor, FormDoctorAdapter.DoctorVH>(context, onRecyclerViewClickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorVH {
        return DoctorVH(parent.inflateView(R.layout.master_list_item_1), object : OnViewClickListener {
            override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                // The position is read when the tap happens, so getItem returns whatever entry the
                // base adapter holds at that index then. No call is made when the listener is
                // null.
                onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
            }
        })
    }

    override fun onBindViewHolder(viewHolder: DoctorVH, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    inner class DoctorVH(view: View, onViewClickListener: OnViewClickListener):
            BaseRecyclerViewHolder<SpecialityResponse.Data.Doctor>(view, onViewClickListener) {

        /**
         * The inflated layout must contain a TextView with the platform id text1. Otherwise the
         * lookup yields null and assigning it to this non-null field throws when the holder is
         * built.
         */
        private val textView: TextView = view.findViewById(android.R.id.text1)

        init {
            itemView.setOnClickListener(::onClickPerform)
        }

        override fun onBindViewHolder(item: SpecialityResponse.Data.Doctor, position: Int) {
            textView.text = item.fullName
        }

    }

    /**
     * Only the name is lowercased, in the default locale, so the keyword must already be
     * lowercase: "Dr Ana" matches "ana" but not "Ana". fullName must not be null, since !! throws
     * otherwise.
     */
    override fun filterBy(keyword: String, t: SpecialityResponse.Data.Doctor) =
        t.fullName!!.lowercase(Locale.getDefault()).contains(keyword)

}
