package com.fenroro.connect.helper.recyclerview

/**
 * Maps a row of a sectioned list to the index of its item in the wrapped list.
 */
interface ISectionPosition {
    /**
     * The argument is a row of the sectioned list; the result is an index in the wrapped list.
     */
    fun getSectionedPosition(sectionedPosition: Int): Int
}
