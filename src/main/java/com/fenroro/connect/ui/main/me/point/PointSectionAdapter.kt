/*
 * Wraps a points list adapter and adds section header rows among its items. View type 0 means a
 * header, and every other type is passed to the wrapped adapter after subtracting one. On binding,
 * header rows take their title from mSections, and item rows are handed to the wrapped adapter at
 * the index that getSectionedPosition returns. The colours are copied from the wrapped adapter
 * once, at construction.
 */
package com.fenroro.connect.ui.main.me.point

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.helper.recyclerview.BaseRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.BaseSectionRecyclerViewAdapter
import com.fenroro.connect.helper.recyclerview.SectionViewHolder
import com.fenroro.connect.model.point.PointTransactionResponse

class PointSectionAdapter(
    context: Context,
    listAdapter: BaseRecyclerViewAdapter<PointTransactionResponse.Data, RecyclerView.ViewHolder>
) : BaseSectionRecyclerViewAdapter<PointSection, PointTransactionResponse.Data, RecyclerView.ViewHolder>(
    context,
    listAdapter
) {

    /**
     * The black defaults are overwritten straight away in init, so the headers use the wrapped
     * adapter's colours as they were at construction; later changes there are not picked up.
     */
    var primaryColor = Color.BLACK
    var actionColor = Color.BLACK

    init {
        primaryColor = listAdapter.primaryColor
        actionColor = listAdapter.actionColor
    }

    override fun onCreateViewHolder(parent: ViewGroup, typeView: Int): RecyclerView.ViewHolder {
        val itemView: View?
        val viewHolder: RecyclerView.ViewHolder

        // view type 0 is the section header; item view types are shifted by one
        if (typeView == 0) {
            itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.section_header_item_view, parent, false)
            viewHolder = SectionViewHolder(itemView, primaryColor)
        } else {
            // Subtracting one undoes the shift that keeps 0 free for headers, so an item type 2
            // arrives here as 3 and reaches the wrapped adapter as 2 again.
            viewHolder = mBaseAdapter.onCreateViewHolder(
                parent,
                typeView - 1
            )
        }
        return viewHolder
    }

    override fun onBindViewHolder(sectionViewHolder: RecyclerView.ViewHolder, position: Int) {
        if (isSectionHeaderPosition(position)) {
            if (sectionViewHolder is SectionViewHolder) {
                // mSections is looked up by the row's adapter position, and a null title is shown
                // as an empty header rather than the text "null".
                sectionViewHolder.textTitle.text = mSections[position].title ?: ""
            }
        } else {
            // The wrapped adapter binds the index that getSectionedPosition returns for this row,
            // not the raw row position that counts header rows.
            mBaseAdapter.onBindViewHolder(sectionViewHolder, getSectionedPosition(position))
        }
    }
}
