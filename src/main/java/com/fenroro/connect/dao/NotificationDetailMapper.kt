/*
 * Unwraps a single notification detail and computes its duration before returning it.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.exception.ApiServiceException
import com.fenroro.connect.model.notification.NotificationDetailResponse
import com.fenroro.connect.model.notification.NotificationResponse

import io.reactivex.functions.Function

object NotificationDetailMapper : Function<NotificationDetailResponse, NotificationResponse.Data> {
    override fun apply(response: NotificationDetailResponse): NotificationResponse.Data {
        // Absent detail throws ApiServiceException with code 404; calculateDuration runs on the
        // returned object, so callers get it already computed.
        return response.detail?.apply {
            calculateDuration()
        } ?: throw ApiServiceException("Notification details not found", 404)
    }
}
