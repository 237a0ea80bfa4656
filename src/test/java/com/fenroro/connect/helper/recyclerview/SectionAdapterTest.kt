/*
 * Checks a sectioned adapter that wraps a plain list adapter. Headers are placed at given item
 * positions, and item rows map back to base positions, with -1 for a header. Insertions and
 * removals in the base adapter are announced again at rows shifted past the headers, and clearing
 * the base empties the whole list. Filtering in the base adapter always narrows from the full item
 * list. Names and Sectioned implement only what the abstract bases require.
 */
package com.fenroro.connect.helper.recyclerview

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SectionAdapterTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private class Names(context: Context) : BaseRecyclerViewAdapter<String, RecyclerView.ViewHolder>(context) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(context)) {}
        // Only the item is lowercased here. The test below expects " AM" to find Amal, so the base
        // adapter must trim and lowercase the keyword before calling this.
        override fun filterBy(keyword: String, t: String) = t.lowercase().contains(keyword)
    }

    private class Sectioned(context: Context, base: Names) : BaseSectionRecyclerViewAdapter<Section, String, RecyclerView.ViewHolder>(context, base) {
        /**
         * View creation is handed to the base adapter, and binding does nothing, since only
         * positions and types are under test.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = mBaseAdapter.onCreateViewHolder(parent, viewType)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    @Test
    fun headersSitBeforeTheirItems() {
        val names = Names(context)
        val sectioned = Sectioned(context, names)
        sectioned.addItems(SparseArray(), listOf("Amal", "Basil", "Dana", "Omar", "Rami"))
        // The sections are given out of order, yet the rows put First (position 0) before Later
        // (position 2), so the adapter orders them by position.
        sectioned.setSections(arrayOf(Section(2, "Later"), Section(0, "First")))

        // Five items plus two headers.
        assertEquals(7, sectioned.itemCount)
        // rows: 0 First, 1 Amal, 2 Basil, 3 Later, 4 Dana, 5 Omar, 6 Rami
        assertEquals(listOf(-1, 0, 1, -1, 2, 3, 4), (0 until 7).map { sectioned.getSectionedPosition(it) })
        // Row 3 is the second header. Row 4 is the base item at position 2, so it is an item row
        // with a type other than SECTION_TYPE.
        assertEquals(BaseSectionRecyclerViewAdapter.SECTION_TYPE, sectioned.getItemViewType(3))
        assertEquals(1, sectioned.getItemViewType(4))

        // a change to an item is told at its row, past the headers before it
        val told = mutableListOf<String>()
        sectioned.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += "inserted $positionStart" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { told += "removed $positionStart" }
        })
        // The new item becomes base item 5, and with both headers above it the observer hears row
        // 7.
        names.addItem("Zaid")
        // The removed item was base item 2 and sat below both headers, so it is reported at row 4.
        names.removeItem("Dana")
        assertEquals(listOf("inserted 7", "removed 4"), told)

        // With no items left, no headers remain either.
        names.removeAll()
        assertEquals(0, sectioned.itemCount)
    }

    @Test
    fun filterNarrowsFromAllItemsAndRestores() {
        val names = Names(context)
        names.addItems(listOf("Amal", "Basil", "Omar"))
        names.filter(" AM")
        assertEquals(listOf("Amal"), names.getItems())
        // "a" restores all three only because each filter starts again from the full list rather
        // than from the previous result.
        names.filter("a")
        assertEquals(listOf("Amal", "Basil", "Omar"), names.getItems())
        names.filter("x")
        assertEquals(0, names.itemCount)
        // An empty keyword shows every item again.
        names.filter("")
        assertEquals(3, names.itemCount)
    }
}
