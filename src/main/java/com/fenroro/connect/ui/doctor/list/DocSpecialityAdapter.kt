/*
 * Shows specialities as single-text rows, using master_list_item_1 and its android.R.id.text1
 * view. A tap anywhere on a row is turned back into the item at that adapter position and passed
 * to the listener. filterBy supplies the per-item test for keyword filtering: an item matches when
 * its lowercased name contains the keyword.
 */
package com.fenroro.connect.ui.doctor.list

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
import com.fenroro.connect.model.speciality.SpecialityResponse.Data
import java.util.Locale

class DocSpecialityAdapter(context: Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<Data>) : BaseRecyclerViewAdapter<Data, DocSpecialityAdapter.SpecialityVH>(context, onRecyclerViewClickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialityVH {
        return SpecialityVH(parent.inflateView(R.layout.master_list_item_1),
                object : OnViewClickListener {
                    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
                        onRecyclerViewClickListener?.onItemViewClick(getItem(position), viewHolder, view, position)
                    }
                })
    }

    override fun onBindViewHolder(viewHolder: SpecialityVH, position: Int) {
        viewHolder.onBindViewHolder(getItem(position), position)
    }

    /**
     * Only the name is lowercased here, so the match ignores case only if the keyword is already
     * lowercase. For example, "Cardiology" becomes "cardiology", which matches "card" but not
     * "Card". A null name becomes "", which matches only an empty keyword.
     */
    override fun filterBy(keyword: String, t: Data): Boolean {
        val string = t.name?.lowercase(Locale.getDefault()) ?: ""
        return string.contains(keyword)
    }

    inner class SpecialityVH(view: View, onViewClickListener: OnViewClickListener) : BaseRecyclerViewHolder<Data>(view, onViewClickListener) {

        private val textView = view.findViewById<TextView>(android.R.id.text1)

        init {
            // Setting the listener on itemView makes the whole row tappable.
            itemView.setOnClickListener(::onClickPerform)
        }

        override fun onBindViewHolder(item: Data, position: Int) {
            textView.text = item.name
        }
    }
}
