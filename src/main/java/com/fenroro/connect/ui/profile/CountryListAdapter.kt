/*
 * Shows country entries from CountryResponse.Data as single text rows and reports taps back to the
 * screen's listener. Each row's holder sends its click to the adapter, which looks the item up by
 * position and passes it on. While a filter is set, rows draw the name with the matching part
 * styled in the accent colour.
 */
package com.fenroro.connect.ui.profile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.OnRecyclerViewClickListener
import com.fenroro.connect.helper.recyclerview.OnViewClickListener
import com.fenroro.connect.model.master.CountryResponse
import com.fenroro.connect.utils.ColorUtil
import java.util.Locale

class CountryListAdapter(
    context: Context,
    onRecyclerViewClickListener: OnRecyclerViewClickListener<CountryResponse.Data>
) : BaseRecyclerViewAdapter<CountryResponse.Data, RecyclerView.ViewHolder>(context, onRecyclerViewClickListener),
    OnViewClickListener {

    /**
     * Read once from the theme when the adapter is built, so every bound row uses the same colour.
     */
    private val mAccentColor = ColorUtil.getAttributeColor(context, R.attr.colorAccent)

    override fun onViewClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int) {
        onRecyclerViewClickListener?.let {
            it.onItemViewClick(getItem(position), viewHolder, view, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.master_list_item_1, parent, false)
        return MasterViewHolder(view, this)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as CountryListAdapter.MasterViewHolder
        val item = getItem(position)
        val name = item.name
        val filter = filter
        // A null or empty filter shows the plain name; otherwise a null name is styled as an empty
        // string.
        if (filter != null && filter.isNotEmpty()) {
            val spannedItem = ColorUtil.getSpanText(name ?: "", filter, mAccentColor)
            holder.text1.setText(spannedItem, TextView.BufferType.SPANNABLE)
        } else
            holder.text1.text = name
    }

    override fun filterBy(
        keyword: String,
        t: CountryResponse.Data
    ): Boolean {

        // A row matches when its name, lowercased with the default locale, contains the keyword as
        // given; a null name becomes empty and so matches only an empty keyword.
        val name: String = t.name?.lowercase(Locale.getDefault()) ?: ""
        return name.contains(keyword)
    }

    internal class MasterViewHolder(
        itemView: View,
        private val onViewClickListener: OnViewClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        var text1: TextView

        init {
            text1 = itemView.findViewById<TextView>(android.R.id.text1)
            text1.setOnClickListener { onItemClick(it) }
        }

        private fun onItemClick(view: View) {
            val pos = adapterPosition
            // NO_POSITION comes back when the row was removed or a layout is pending, so the tap
            // is dropped instead of looking up an item.
            if (pos == RecyclerView.NO_POSITION)
                return
            if (onViewClickListener != null)
                onViewClickListener.onViewClick(this, view, pos)
        }
    }
}
