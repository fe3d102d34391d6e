/*
 * Schedules one exact alarm-clock alarm that broadcasts to StopReminderReceiver after a delay,
 * with MainActivity as the alarm's show intent. Each call first cancels the earlier alarm built
 * from the same request code and intent, so at most one remains pending.
 */
package com.solrilor.salarie

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Planification d’un rappel unique, déclenché une fois après le délai voulu.
 */
object StopReminder {
    private const val RC_ALARM = 9102
    private const val RC_SHOW = 9103

    fun schedule(context: Context, delayMs: Long) {
        cancel(context)
        // A zero or negative delay only cancels the existing alarm.
        if (delayMs <= 0L) return
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The trigger time is wall-clock time, which AlarmClockInfo expects. For example, a delay
        // of 7 200 000 ms fires two hours from now.
        val wallTrigger = System.currentTimeMillis() + delayMs
        val fire = Intent(context, StopReminderReceiver::class.java)
        val op = PendingIntent.getBroadcast(
            context,
            RC_ALARM,
            fire,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val show = Intent(context, MainActivity::class.java)
        val showPi = PendingIntent.getActivity(
            context,
            RC_SHOW,
            show,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setAlarmClock : alarme exacte, affichée comme réveil.
        val info = AlarmManager.AlarmClockInfo(wallTrigger, showPi)
        am.setAlarmClock(info, op)
    }

    /**
     * Rebuilds a PendingIntent with the same request code and target so that it matches the
     * scheduled one. It then removes the alarm and cancels the PendingIntent itself.
     */
    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val fire = Intent(context, StopReminderReceiver::class.java)
        val op = PendingIntent.getBroadcast(
            context,
            RC_ALARM,
            fire,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        am.cancel(op)
        op.cancel()
    }
}
