/*
 * Callback carrying the clicked item, its holder, the clicked view and its position.
 */
package com.fenroro.connect.helper.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

interface OnRecyclerViewClickListener<in T> {
    fun onItemViewClick(obj: T, holder: RecyclerView.ViewHolder, view: View, position: Int)
}
