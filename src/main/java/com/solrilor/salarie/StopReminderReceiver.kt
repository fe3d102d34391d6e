/*
 * Posts a high-priority reminder notification when the alarm broadcast arrives, creating its
 * channel first. Tapping the notification opens MainActivity and dismisses it.
 */
package com.solrilor.salarie

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class StopReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val chId = context.getString(R.string.reminder_channel_id)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            chId,
            context.getString(R.string.reminder_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        )
        // Re-creating an existing channel does not reset the importance the user has set, so
        // running this on every broadcast leaves the user's choice in place.
        nm.createNotificationChannel(ch)

        val open = Intent(context, MainActivity::class.java)
        val openPi = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The collapsed view shows reminder_body, and the expanded big-text view shows
        // reminder_body_long.
        val notification = NotificationCompat.Builder(context, chId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(context.getString(R.string.reminder_title))
            .setContentText(context.getString(R.string.reminder_body))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.reminder_body_long)),
            )
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()

        // The id is fixed, so a later reminder replaces an earlier one that is still shown instead
        // of stacking beside it.
        nm.notify(NOTIF_ID, notification)
    }

    companion object {
        private const val NOTIF_ID = 7103
    }
}
