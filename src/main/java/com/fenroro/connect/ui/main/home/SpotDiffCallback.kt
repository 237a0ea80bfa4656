/*
 * Tells DiffUtil how two lists of special offers differ. Offers are matched by id, then compared
 * whole with equals.
 */
package com.fenroro.connect.ui.main.home

import androidx.recyclerview.widget.DiffUtil

import com.fenroro.connect.model.home.HomeResponse

class SpotDiffCallback(
    private val old: List<HomeResponse.Data.SpecialOffer>,
    private val new: List<HomeResponse.Data.SpecialOffer>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = old.size

    override fun getNewListSize(): Int = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return old[oldItemPosition].id == new[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // DiffUtil only calls this for pairs already matched by id, and false marks a matched
        // offer as changed.
        return old[oldItemPosition] == new[newItemPosition]
    }

}
