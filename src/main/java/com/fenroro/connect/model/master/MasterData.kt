/*
 * Holds one selectable list entry with an id, a text value and two flags, plus a comparator that
 * sorts entries by their text.
 */
package com.fenroro.connect.model.master

import android.text.TextUtils
import java.util.Comparator

class MasterData {
    var value: String? = null
    var isChecked = false
    var valueId = 0

    var isStatus = false

    constructor() {
    }

    constructor(valueId: Int, value: String, status: Boolean) {
        this.valueId = valueId
        this.value = value
        isStatus = status
    }

    /** Orders entries by value, ignoring case; entries with an empty value compare as equal. */
    class MasterValueCompare : Comparator<MasterData> {
        override fun compare(masterData1: MasterData, masterData2: MasterData) =
            if (!TextUtils.isEmpty(masterData1.value) && !TextUtils.isEmpty(masterData2.value)) {
                masterData1.value!!.compareTo(masterData2.value!!, true)
            } else {
                0
            }
    }
}
