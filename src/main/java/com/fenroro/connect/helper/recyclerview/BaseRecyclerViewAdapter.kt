/*
 * Keeps a RecyclerView adapter's data in two lists: backupList holds the full data set, and list
 * holds the rows currently shown, which getItemCount and getItem read. Bulk loads fill both lists.
 * filter rebuilds list from backupList by passing each item to filterBy, which subclasses override
 * to match a lowercased, trimmed keyword. Each change ends with a RecyclerView notify call so the
 * view redraws. sectionListener is set by a section-wrapping adapter to point back at itself.
 */
package com.fenroro.connect.helper.recyclerview

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

abstract class BaseRecyclerViewAdapter<T, VH: RecyclerView.ViewHolder>: RecyclerView.Adapter<VH>, AdapterDataHandler<T> {
    var filterType = 0
    var context: Context
        protected set
    var sectionListener: Any? = null
    var primaryColor = Color.BLACK
    var actionColor = Color.BLACK
    protected val inflater: LayoutInflater
    protected var onRecyclerViewClickListener: OnRecyclerViewClickListener<T>? = null
    protected var list = mutableListOf<T>()
    protected var filter: String? = null
    val backupList = mutableListOf<T>()

    constructor(context: Context) {
        this.context = context
        // The inflater is looked up from the context once and kept for subclasses to use when
        // creating rows.
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    constructor(context: Context, onRecyclerViewClickListener: OnRecyclerViewClickListener<T>?) : this(context) {
        this.onRecyclerViewClickListener = onRecyclerViewClickListener
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun addItem(t: T) {
        list.add(t)
        backupList.add(t)
        // itemCount reads list.size after the add, so the notified index is the new last row; with
        // 2 rows shown, the third is inserted at 2.
        notifyItemInserted(itemCount - 1)
    }

    override fun addItemAt(position: Int, t: T) {
        list.add(position, t)
        notifyItemInserted(position)
    }

    override fun addItems(tList: List<T>) {
        backupList.clear()
        list.clear()
        // Clearing both lists first turns this into a replace; addAllItem then appends to both
        // lists and redraws everything.
        addAllItem(tList)
    }

    override fun addAllItem(tList: List<T>) {
        backupList.addAll(tList)
        list.addAll(tList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
    }

    override fun getItem(position: Int): T {
        return list[position]
    }

    override fun getItems(): List<T> {
        return list
    }

    override fun removeAll() {
        list.clear()
        backupList.clear()
        notifyDataSetChanged()
    }

    override fun removeItemAt(position: Int) {
        list.removeAt(position)
        backupList.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Does nothing when the item is absent; otherwise notifies the removal at its position.
     */
    override fun removeItem(t: T) {
        val position = list.indexOf(t)
        if (position == -1) return
        list.remove(t)
        backupList.remove(t)
        notifyItemRemoved(position)
    }

    fun setFilterKeyword(filterKeyword: String) {
        this.filter = filterKeyword
    }

    fun addFilterItems(list: List<T>) {
        this.list.clear()
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    fun filter(keyword: String) {
        // Lowercasing and trimming spaces and control characters turn "  Ab " into "ab"; a blank
        // keyword restores every backed-up item.
        val key = keyword.lowercase(Locale.getDefault()).trim { it <= ' ' }
        this.filter = key
        list.clear()
        if (key.isEmpty()) {
            list.addAll(backupList)
        } else {
            for (item in backupList) {
                if (filterBy(key, item)) {
                    list.add(item)
                }
            }
        }
        notifyDataSetChanged()
    }

    open fun filterBy(keyword: String, t: T): Boolean {
        // The default reports no match, so a non-empty keyword empties the shown list unless a
        // subclass overrides this.
        return false
    }

    fun updateUI() {

    }
}
