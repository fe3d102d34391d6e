/*
 * Drives TrackingService and StopReminder directly under Robolectric. The service is built either
 * from the intent that its static start or stop helper recorded, or with no intent, as after a
 * restart. Locations are handed in through its private callback field, and the queue file it
 * writes is read back as one JSON object per line. The reminder is checked by scheduling it,
 * firing the alarm through the shadow AlarmManager and reading the notification it posts.
 */
package com.solrilor.salarie

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** GPS tracking (TrackingService) and the stop reminder, as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class TrackingAndReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A null accuracy leaves the Location without one, to test that the key is then left out.
     */
    private fun fix(provider: String?, lat: Double, lon: Double, accuracy: Float?, time: Long) =
        Location(provider).apply {
            latitude = lat
            longitude = lon
            accuracy?.let { this.accuracy = it }
            this.time = time
        }

    /** Plays the phone's part: hands the service's location callback the fixes. */
    private fun deliver(service: TrackingService, vararg fixes: Location) =
        ReflectionHelpers.getField<LocationCallback>(service, "callback").onLocationResult(LocationResult.create(fixes.toList()))

    @Test
    fun trackingServiceLogsEachFixToTheSessionFileUntilStopped() {
        TrackingService.start(app, "S5")
        // nextStartedService takes the intent that start() recorded; create() and startCommand()
        // then run the service as the system would.
        val service = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notif_text), notification.extras.getString(Notification.EXTRA_TEXT))

        deliver(
            service,
            fix("gps", 48.58, 7.75, 4.5f, 1_767_600_000_000),
            fix(null, 48.59, 7.76, null, 1_767_600_030_000),
        )
        val lines = FileUtil.queueFile(app.filesDir, "S5").readLines().map { JSONObject(it) }
        assertEquals(2, lines.size)
        // 1,767,600,000,000 ms is 2026-01-05 at 08:00:00 UTC, so times are written as UTC ISO-8601
        // ending in Z. The second point, 30,000 ms later, gives 08:00:30Z.
        assertEquals("2026-01-05T08:00:00Z", lines[0].getString("recorded_at"))
        assertEquals(48.58, lines[0].getDouble("latitude"), 0.0)
        assertEquals(7.75, lines[0].getDouble("longitude"), 0.0)
        assertEquals(4.5, lines[0].getDouble("accuracy_m"), 0.0)
        assertEquals("gps", lines[0].getString("provider"))
        assertEquals("2026-01-05T08:00:30Z", lines[1].getString("recorded_at"))
        // With no accuracy the key is left out rather than written as null.
        assertFalse(lines[1].has("accuracy_m"))

        TrackingService.stop(app)
        // The stop intent is fed back by hand. The service must answer NOT_STICKY, drop its
        // callback and leave the foreground.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(shadowOf(app).nextStartedService, 0, 2))
        assertNull(ReflectionHelpers.getField<LocationCallback?>(service, "callback"))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun trackingServiceRestartedWithoutIntentFallsBackToPrefsSession() {
        val prefs = Prefs(app)
        prefs.setOpenSession("S6", System.currentTimeMillis())
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        // A null intent, as a sticky restart gets, makes the service fall back to the open session
        // in Prefs and stay sticky.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        deliver(service, fix("gps", 48.6, 7.7, 3f, 1_767_600_000_000))
        assertEquals(1, FileUtil.queueFile(app.filesDir, "S6").readLines().size)

        prefs.clearOpenSession()
        val idle = Robolectric.buildService(TrackingService::class.java).create().get()
        // Without an open session, it stops itself and asks not to be restarted.
        assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(idle).isStoppedBySelf)
    }

    @Test
    fun stopReminderAlarmPostsNotificationThatOpensTheApp() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // A delay of 0 schedules nothing.
        StopReminder.schedule(app, 0)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        val before = System.currentTimeMillis()
        StopReminder.schedule(app, 45 * 60_000L)
        val alarm = alarms.scheduledAlarms.single()
        // 45 minutes is 2,700,000 ms, with 5 s of slack.
        assertEquals(before + 45 * 60_000.0, alarm.triggerAtMs.toDouble(), 5_000.0)
        // The alarm-clock trigger equals the alarm's own, so it was set as an alarm clock.
        assertEquals(alarm.triggerAtMs, alarm.alarmClockInfo!!.triggerTime)

        alarms.fireAlarm(alarm)
        // Firing sends the broadcast; idling lets the receiver post the notification.
        shadowOf(Looper.getMainLooper()).idle()
        val nm = app.getSystemService(NotificationManager::class.java)
        val n = shadowOf(nm).allNotifications.single()
        val channel = app.getString(R.string.reminder_channel_id)
        assertEquals(channel, n.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(channel).importance)
        assertEquals(app.getString(R.string.reminder_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.reminder_body), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.reminder_body_long), n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // Tapping opens MainActivity, through the notification's saved PendingIntent.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        StopReminder.schedule(app, 60_000L)
        // cancel removes the alarm that schedule has just set.
        StopReminder.cancel(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
