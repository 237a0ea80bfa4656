/*
 * Lists specialities as single-line text rows and reports the tapped speciality to the screen's
 * listener. onCreateViewHolder inflates each row and wires a listener that turns the holder's
 * position into the speciality at that index. The inner holder forwards whole-row taps to the base
 * holder's onClickPerform and shows the speciality name. filterBy is the keyword test for search.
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

class FormSpecialityAdapter(context: Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<SpecialityResponse.Data>)
    : BaseRecyclerViewAdapter<SpecialityResponse.Data, FormSpecialityAdapter.SpecialityVH>(context, onRecyclerViewClickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialityVH {
        return SpecialityVH(parent.inflateView(R.layout.master_list_item_1), object : OnViewClickListener {
            override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                // getItem uses the position reported at tap time. The safe call skips the forward
                // when no listener is set.
                onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
            }
        })
    }

    override fun onBindViewHolder(viewHolder: SpecialityVH, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    inner class SpecialityVH(view: View, onViewClickListener: OnViewClickListener):
            BaseRecyclerViewHolder<SpecialityResponse.Data>(view, onViewClickListener) {

        /**
         * The layout must contain a TextView with id text1, or the non-null field throws while the
         * holder is constructed.
         */
        private val textView: TextView = view.findViewById(android.R.id.text1)

        init {
            itemView.setOnClickListener(::onClickPerform)
        }

        override fun onBindViewHolder(item: SpecialityResponse.Data, position: Int) {
            textView.text = item.name
        }

    }

    /**
     * A null name becomes an empty string, so it only matches the empty keyword: with "" every
     * speciality passes, while with "card" a nameless one drops out. The keyword is not lowercased
     * here, so "Card" does not match "Cardiology".
     */
    override fun filterBy(keyword: String, t: SpecialityResponse.Data) =
        (t.name?.lowercase(Locale.getDefault()) ?: "").contains(keyword)

}
