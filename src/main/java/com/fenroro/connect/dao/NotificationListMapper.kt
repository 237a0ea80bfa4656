/*
 * Unwraps the notification list and calls calculateDuration on each entry.
 */
package com.fenroro.connect.dao

import com.fenroro.connect.model.notification.NotificationResponse

import io.reactivex.functions.Function

import java.util.Collections

object NotificationListMapper : Function<NotificationResponse, List<NotificationResponse.Data>> {
    override fun apply(response: NotificationResponse): List<NotificationResponse.Data> {
        // Null and empty lists both end as Collections.emptyList(), which is immutable; a
        // non-empty list comes back as the same instance.
        return response.data?.takeUnless { notifications ->
            notifications.isEmpty()
        }?.apply {
            forEach { notification ->
                notification.calculateDuration()
            }
        } ?: Collections.emptyList()
    }
}
