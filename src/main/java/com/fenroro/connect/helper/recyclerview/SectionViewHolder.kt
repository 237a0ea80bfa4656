/*
 * Holds a section header row's title view, found by id and tinted with the given primary color
 * when the holder is created.
 */
package com.fenroro.connect.helper.recyclerview

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R

class SectionViewHolder(view: View, val primaryColor: Int) : RecyclerView.ViewHolder(view) {
    val textTitle: AppCompatTextView
    init {
        textTitle = view.findViewById(R.id.text_section_title)
        textTitle.setTextColor(primaryColor)
    }
}
