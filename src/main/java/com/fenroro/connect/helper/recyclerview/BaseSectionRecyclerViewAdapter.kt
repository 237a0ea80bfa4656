/*
 * Wraps a BaseRecyclerViewAdapter and shows section header rows between its items. Headers are
 * kept in a SparseArray keyed by their position in the combined list, and each Section's
 * firstPosition names the base item the header precedes. The constructor registers this adapter as
 * the base adapter's section listener and observes the base adapter's changes, shifting each
 * change's position past earlier headers before notifying. getItemCount, getItemViewType and
 * getItemId map each combined position either to a header or, by subtracting the headers before
 * it, to a base-adapter position.
 */
package com.fenroro.connect.helper.recyclerview

import android.content.Context
import android.util.SparseArray
import androidx.recyclerview.widget.RecyclerView
import java.util.Arrays

abstract class BaseSectionRecyclerViewAdapter<S : Section, T, VH : RecyclerView.ViewHolder>(protected val mContext: Context, protected val mBaseAdapter: BaseRecyclerViewAdapter<T, VH>) : RecyclerView.Adapter<VH>(), ISectionPosition {
    /**
     * Tracks whether the base adapter has rows; while it is false, getItemCount reports zero.
     */
    private var mValid = true
    protected var mBackupSections = SparseArray<S>()
    protected var mSections = SparseArray<S>()

    init {
        enableSectionListener(true)
        // Forwards every base-adapter change at its row, past the headers before it; with an empty
        // base adapter, no rows show, not even headers.
        mBaseAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                mValid = mBaseAdapter.itemCount > 0
                notifyDataSetChanged()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                mValid = mBaseAdapter.itemCount > 0
                notifyItemRangeChanged(positionToSectionedPosition(positionStart), itemCount)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                mValid = mBaseAdapter.itemCount > 0
                notifyItemRangeInserted(positionToSectionedPosition(positionStart), itemCount)
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                mValid = mBaseAdapter.itemCount > 0
                notifyItemRangeRemoved(positionToSectionedPosition(positionStart), itemCount)
            }
        })
    }

    fun enableSectionListener(enabled: Boolean) {
        mBaseAdapter.sectionListener = if (enabled) this else null
    }

    override fun getItemCount(): Int {
        return if (mValid) mBaseAdapter.itemCount + mSections.size() else 0
    }

    override fun getSectionedPosition(sectionedPosition: Int): Int {
        // Header rows have no base item, so they map to -1.
        if (isSectionHeaderPosition(sectionedPosition)) return -1
        // subtract one for every header placed at or before this position
        var offset = 0
        var i = 0
        val len = mSections.size()
        while (i < len) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break
            }
            --offset
            ++i
        }
        // With headers at 0 and 3, position 4 passes both headers and maps to base item 2.
        return sectionedPosition + offset
    }

    fun addItems(sections: SparseArray<S>, tList: List<T>) {
        this.mSections.clear()
        this.mSections = sections
        this.mBackupSections = sections.clone()
        mBaseAdapter.addItems(tList)
    }

    override fun getItemViewType(position: Int): Int {
        // Header rows use type 0, so base view types are shifted up by one, and a base type 0
        // becomes 1 rather than matching SECTION_TYPE.
        return if (isSectionHeaderPosition(position)) SECTION_TYPE else mBaseAdapter.getItemViewType(getSectionedPosition(position)) + 1
    }

    override fun getItemId(position: Int): Long {
        // Header ids count down from Int.MAX_VALUE by the header's index, so the first header gets
        // Int.MAX_VALUE.
        return if (isSectionHeaderPosition(position)) (Int.MAX_VALUE - mSections.indexOfKey(position)).toLong() else mBaseAdapter.getItemId(getSectionedPosition(position))
    }

    fun setSections(sections: Array<S>) {
        mSections.clear()
        // Sorting by firstPosition lets each header's combined position be its first item plus the
        // number of headers before it.
        Arrays.sort(sections) { o1, o2 ->
            if (o1.firstPosition == o2.firstPosition) 0 else if (o1.firstPosition < o2.firstPosition) -1 else 1
        }
        var offset = 0 // offset positions for the headers we're adding
        for (section in sections) {
            // Sections at items 0 and 2 land at combined positions 0 and 3.
            section.sectionedPosition = section.firstPosition + offset
            mSections.append(section.sectionedPosition, section)
            ++offset
        }
        notifyDataSetChanged()
    }

    protected fun isSectionHeaderPosition(position: Int): Boolean {
        // A position is a header only if a section is stored under that exact key.
        return mSections[position] != null
    }

    protected fun positionToSectionedPosition(position: Int): Int {
        var offset = 0
        var i = 0
        val len = mSections.size()
        while (i < len) {
            // Counts the headers whose first item is at or before this base position; with
            // sections at items 0 and 2, item 2 becomes combined position 4.
            if (mSections.valueAt(i).firstPosition > position) {
                break
            }
            ++offset
            ++i
        }
        return position + offset
    }

    companion object {
        const val SECTION_TYPE = 0
    }

}
