/*
 * Rewrites each point transaction's createdAt from the service date format into a display format
 * and returns the list.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.point.PointTransactionResponse
import com.fenroro.connect.utils.DateTimeUtil

import io.reactivex.functions.Function

import java.util.Collections

object PointTransactionMapper :
    Function<PointTransactionResponse, List<PointTransactionResponse.Data>> {
    override fun apply(response: PointTransactionResponse): List<PointTransactionResponse.Data> {
        // Rewrites in place from yyyy-MM-dd HH:mm:ss to dd MMM yyyy hh:mm a; afterwards createdAt
        // no longer fits the pattern PointTransactionDateComparator parses.
        response.data?.forEach { data ->
            data.createdAt = DateTimeUtil.getServiceDateAsString(
                data.createdAt, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy hh:mm a"
            )
        }
        // Null data gives an immutable empty list.
        return response.data ?: Collections.emptyList()
    }
}
