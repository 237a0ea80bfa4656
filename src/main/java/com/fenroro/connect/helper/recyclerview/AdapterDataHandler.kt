/*
 * Declares the list operations an adapter offers for adding, reading and removing items by
 * position or value.
 */
package com.fenroro.connect.helper.recyclerview

interface AdapterDataHandler<T> {
    fun addItem(t: T)
    fun addItemAt(position: Int, t: T)
    fun addItems(tList: List<T>)
    fun addAllItem(tList: List<T>)
    fun getItem(position: Int): T
    fun getItems(): List<T>
    fun removeAll()
    fun removeItemAt(position: Int)
    fun removeItem(t: T)
}
