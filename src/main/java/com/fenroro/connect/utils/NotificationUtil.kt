/*
 * Builds and posts a high-priority chat notification whose text expands in full. Tapping it fires
 * the given PendingIntent and clears the notification.
 */
package com.fenroro.connect.utils

import android.app.PendingIntent
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationUtil {
    /**
     * On Android 8 and later, a channel with this id must already exist, or the notification is
     * not shown.
     */
    private const val MESSAGE_CHANNEL_ID = "message_channel"

    /**
     * Posts a chat message notification on the message channel; a later one with the same id (the
     * appointment) replaces it.
     */
    fun showMessageNotification(
        context: Context,
        id: Int,
        title: String,
        message: String,
        @DrawableRes smallIcon: Int,
        intent: PendingIntent
    ) {
        // On versions before channels, PRIORITY_HIGH sets the importance; on later versions the
        // channel's importance applies.
        val notification = NotificationCompat.Builder(context, MESSAGE_CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
