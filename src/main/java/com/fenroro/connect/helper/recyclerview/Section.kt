/*
 * Describes one header: the base item it precedes, its combined-list position, a title and a
 * count.
 */
package com.fenroro.connect.helper.recyclerview

open class Section {
    var firstPosition = 0
    var sectionedPosition = 0
    var title: String? = null
    var count = 0

    constructor()

    constructor(firstPosition: Int, title: String) {
        this.firstPosition = firstPosition
        this.title = title
    }

}
