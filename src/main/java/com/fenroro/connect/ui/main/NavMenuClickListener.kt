package com.fenroro.connect.ui.main

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Clicks on the drawer's rows: a menu row expands or collapses, an item row is chosen.
 */
interface NavMenuClickListener {
    /**
     * Called for a menu row, which expands or collapses its items.
     */
    fun onMenuClick(viewHolder: RecyclerView.ViewHolder, position: Int)
    /**
     * Called for an item row, with the view that was clicked.
     */
    fun onMenuItemClick(viewHolder: RecyclerView.ViewHolder, parent: ViewGroup, view: View, position: Int)
}
