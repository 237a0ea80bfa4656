/*
 * Callback for a long click on a view inside a row, with its position.
 */
package com.fenroro.connect.helper.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

interface OnViewLongClickListener {
    fun onViewLongClick(viewHolder: RecyclerView.ViewHolder, view: View, position: Int)
}
