package com.mp.nexusautodialer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service

/**
 * The quiet ongoing notification a foreground service of the app shows. The channel is created
 * before every build; re-creating an existing channel id has no further effect.
 */
internal fun Service.ongoingNotice(channel: String, channelName: String, title: String, text: String): Notification {
    getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW),
    )
    return Notification.Builder(this, channel)
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(android.R.drawable.sym_action_call)
        .setOngoing(true)
        .build()
}
