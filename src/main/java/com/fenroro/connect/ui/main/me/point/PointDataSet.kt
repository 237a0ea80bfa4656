/*
 * Pairs section headers, kept in an int-keyed sparse array, with the flat list of transactions
 * they divide.
 */
package com.fenroro.connect.ui.main.me.point

import android.util.SparseArray
import com.fenroro.connect.model.point.PointTransactionResponse

data class PointDataSet(
    var section: SparseArray<PointSection>,
    var list: MutableList<PointTransactionResponse.Data>
)
