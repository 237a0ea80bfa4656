/*
 * Compares point transactions by their createdAt text, parsed with the pattern yyyy-MM-dd
 * HH:mm:ss.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.point.PointTransactionResponse
import com.fenroro.connect.utils.DateTimeUtil

import java.util.Comparator

object PointTransactionDateComparator : Comparator<PointTransactionResponse.Data> {
    override fun compare(o1: PointTransactionResponse.Data, o2: PointTransactionResponse.Data): Int {
        // Passes o2 before o1, so the result is the reverse of DateTimeUtil.compareDate's own
        // order.
        return DateTimeUtil.compareDate(
            o2.createdAt,
            o1.createdAt, "yyyy-MM-dd HH:mm:ss"
        )
    }
}
