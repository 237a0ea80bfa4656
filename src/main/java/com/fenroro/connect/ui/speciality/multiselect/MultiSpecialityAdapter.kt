/*
 * Shows a checkable, filterable list of specialities. backUpList holds everything passed to
 * addItems, and list holds the rows currently shown; both refer to the same item objects. Ticking
 * a box sets isSelected on that shared object, so the choice survives later filtering. filter
 * rebuilds list from backUpList, while getCheckedList and resetCheckedList work on backUpList, so
 * hidden rows count too.
 */
package com.fenroro.connect.ui.speciality.multiselect

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.StateSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroro.connect.R
import com.fenroro.connect.extension.inflateView
import com.fenroro.connect.model.speciality.SpecialityResponse

class MultiSpecialityAdapter(context: Context) :
    RecyclerView.Adapter<MultiSpecialityAdapter.MultiSpecialityVH>() {

    /**
     * Read when a holder is created to tint its checked box; set it before the first layout,
     * because existing holders keep their tint.
     */
    var primaryColor: Int = Color.BLACK

    class MultiSpecialityVH(view: View, @ColorInt primaryColor: Int,onCheckedChange:(vh:MultiSpecialityVH,isChecked:Boolean,position:Int)->Unit) :
        RecyclerView.ViewHolder(view) {
        private val onCheckedChange = onCheckedChange
        private val checkBox =
            itemView.findViewById<AppCompatCheckBox>(R.id.check_box).apply {
                setOnCheckedChangeListener { _, isChecked -> onCheckedChangeListener(isChecked) }
            }

        /**
         * Skips holders not tied to a position (NO_POSITION), since that value cannot index the
         * shown list.
         */
        private fun onCheckedChangeListener(isChecked: Boolean) {
            val adapterPosition = adapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            onCheckedChange(this,isChecked,adapterPosition)
        }

        init {
            // ColorStateList takes the first matching state set: checked boxes get primaryColor,
            // and WILD_CARD matches every other state, which then gets grey 300.
            val list = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    StateSet.WILD_CARD
                ),
                intArrayOf(primaryColor, ContextCompat.getColor(view.context, R.color.md_grey_300))
            )
            CompoundButtonCompat.setButtonTintList(checkBox, list)
            // The RTL layout direction moves the box to the other side of its label.
            ViewCompat.setLayoutDirection(checkBox, ViewCompat.LAYOUT_DIRECTION_RTL)
        }

        fun onBindView(item: SpecialityResponse.Data){
            checkBox.isSingleLine = true
            // Setting isChecked can also run the listener above, which then writes this value onto
            // the item at the holder's position unless that position is NO_POSITION.
            checkBox.isChecked = item.isSelected
            checkBox.text = item.name
        }

    }

    private val list = mutableListOf<SpecialityResponse.Data>()
    private val backUpList = mutableListOf<SpecialityResponse.Data>()

    fun getCheckedList() : List<SpecialityResponse.Data>{
        // Reads backUpList, so boxes that were ticked and then hidden by a filter are still
        // returned.
        return backUpList.filter { it.isSelected }
    }

    fun resetCheckedList(){
        // Clears every item, including ones hidden by the current filter; notifyDataSetChanged
        // then rebinds the visible rows so their boxes show unchecked.
        backUpList.forEach {
            it.isSelected = false
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MultiSpecialityAdapter.MultiSpecialityVH {
        return MultiSpecialityVH(
            parent.inflateView(R.layout.specialist_check_list_item),
            primaryColor,
            onCheckedChange = { vh: MultiSpecialityVH, isChecked: Boolean, position: Int ->
                getItem(position).isSelected = isChecked
            }
        )
    }

    override fun onBindViewHolder(holder: MultiSpecialityVH, position: Int) {
        holder.onBindView(getItem(position))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun filter(filterText : String?) {
        // Null or empty text shows every item again, in the order given to addItems.
        if (filterText.isNullOrEmpty()){
            list.clear()
            list.addAll(backUpList)
            notifyDataSetChanged()
        }else {
            list.clear()
            // Lowercases, then trims characters up to the space; for example "  Cardio " becomes
            // "cardio", which matches "Cardiology" through contains. Text of only spaces becomes
            // empty and matches every item with a non-null name, and items with a null name never
            // match.
            val trim = filterText.lowercase().trim { it <= ' ' }
            backUpList.forEach {
                if (it.name?.lowercase()?.contains(trim) == true) {
                    list.add(it)
                }
            }
            notifyDataSetChanged()
        }
    }

    fun getItem(position: Int): SpecialityResponse.Data {
        // Indexes the shown list, not backUpList, so positions are those after filtering.
        return list[position]
    }

    fun addItems(tList: List<SpecialityResponse.Data>) {
        // Copies the same references into both lists, replacing earlier items and dropping any
        // filter, so all items show until filter runs again.
        backUpList.clear()
        backUpList.addAll(tList)
        list.clear()
        list.addAll(tList)
        notifyDataSetChanged()
    }

    fun removeAll() {
        // Empties both lists, so getCheckedList returns nothing afterwards.
        list.clear()
        backUpList.clear()
        notifyDataSetChanged()
    }

}
