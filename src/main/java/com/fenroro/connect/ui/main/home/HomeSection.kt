/*
 * Pairs a section id and an optional title with its item list, which starts empty.
 */
package com.fenroro.connect.ui.main.home

import java.util.ArrayList

class HomeSection<T>(
    val sectionId: Int = 0,
    val sectionTitle: String?
) {

    var list: List<T> = ArrayList()

}
