/*
 * Exercises the work-session flow end to end. Each test points Prefs at a fresh CompanyServer on
 * its own port, launches MainActivity and clicks its buttons, then polls with waitFor until a
 * background request has answered. The outcome is judged by Prefs, toasts, the server's in-memory
 * sessions, the scheduled alarms and the last service intent Robolectric recorded. The app reports
 * failures only as toasts, so several checks wait on an exact toast text.
 */
package com.solrilor.salarie

import android.Manifest
import android.app.AlarmManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.solrilor.salarie.stubs.CompanyServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Start, timer, stop, sync and resume through MainActivity's buttons and lifecycle, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs
    private lateinit var server: CompanyServer
    /**
     * The server keys sessions by this ID, so server.open(device) makes a session the app treats
     * as its own.
     */
    private val device get() = prefs.installDeviceId

    @Before
    fun setUp() {
        // Robolectric denies permissions until they are granted, so both are granted before any
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        server = CompanyServer()
        prefs = Prefs(app)
        prefs.baseUrl = server.url
    }

    @After
    fun tearDown() = server.close()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Location lookup, network and the UI-thread answer take a while: idle the main looper until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 rounds of 50 ms, about 15 s. The looper is idled before each check, so answers
        // the app posts back to the UI thread have run.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out; last toast: ${toast()}")
    }

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun lastStartedService() = shadowOf(app).allStartedServices.last()

    private fun assertTrackingStartedFor(id: String) {
        val i = lastStartedService()
        assertEquals(TrackingService::class.java.name, i.component!!.className)
        assertEquals(id, i.getStringExtra(TrackingService.EXTRA_SESSION_ID))
    }

    @Test
    fun startOpensSessionOnServerTracksAndSchedulesReminder() {
        prefs.reminderAfterMinutes = 90
        val a = launch()
        // A 2xx answer whose body is not JSON is reported, and no session is kept.
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        page.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { b -> b.write("OK".toByteArray()) } }
        page.start()
        prefs.baseUrl = "http://127.0.0.1:${page.address.port}/"
        a.click(R.id.btnPointageToggle)
        waitFor { toast() == "Réponse invalide (pas d'id)" }
        page.stop(0)
        assertNull(prefs.sessionId)

        prefs.baseUrl = server.url
        a.click(R.id.btnPointageToggle)
        waitFor { prefs.sessionId != null }

        val s = server.openSessionOf(device)!!
        assertEquals(s.id, prefs.sessionId)
        assertTrackingStartedFor(s.id)
        // single() also proves that no second reminder was set; a non-null alarmClockInfo means it
        // was scheduled as an alarm clock.
        val alarm = alarms().single()
        assertNotNull(alarm.alarmClockInfo)
        // 90 minutes is 5,400,000 ms after the session start, with 5 s of slack for the time the
        // start took.
        assertEquals(90 * 60_000.0, (alarm.triggerAtMs - prefs.sessionStartAt).toDouble(), 5_000.0)
        assertEquals("Stop", a.text(R.id.btnPointageToggle))
        assertEquals("En cours", a.text(R.id.textStatus))
    }

    @Test
    fun startWithoutUrlWithPointsWaitingOrWithServerSessionOpen() {
        // With an empty URL the click reaches no server: it toasts and opens the settings dialog
        // instead.
        prefs.baseUrl = ""
        val a = launch()
        a.click(R.id.btnPointageToggle)
        assertEquals("Ouvrez Réglages (roue) et indiquez l'URL du serveur", toast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        prefs.baseUrl = server.url
        // A pending sync id together with its queue file blocks Start; the empty session list
        // shows that no request went out.
        prefs.pendingSyncSessionId = "stopped"
        FileUtil.queueFile(app.filesDir, "stopped").writeText("{}\n")
        a.click(R.id.btnPointageToggle)
        assertEquals("Synchronisez d'abord la session terminée (bouton nuage)", toast())
        assertTrue(server.sessions.isEmpty())

        prefs.clearPendingSync()
        // The server already holds an open session for this device from a minute ago. Start must
        // take it over, with its id and start time, rather than open a second one.
        val open = server.open(device, startedAtMs = System.currentTimeMillis() - 60_000)
        a.click(R.id.btnPointageToggle)
        waitFor { prefs.sessionId != null }
        assertEquals(open.id, prefs.sessionId)
        assertEquals(open.startedAtMs, prefs.sessionStartAt)
        assertEquals(1, server.sessions.size)
        assertTrackingStartedFor(open.id)
        assertEquals("En cours", a.text(R.id.textStatus))
    }

    @Test
    fun timerShowsElapsedTimeAndSyncButtonFollowsPointFile() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        prefs.setOpenSession("S1", System.currentTimeMillis() - 3_725_000)
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // 3,725,000 ms is 3,725 s, that is 1 h 2 min 5 s, shown as 1:02:05 with the hours
        // unpadded.
        assertEquals("1:02:05", a.text(R.id.textTimer))
        assertTrackingStartedFor("S1")
        assertEquals(View.GONE, a.findViewById<View>(R.id.fabSync).visibility)

        FileUtil.queueFile(a.filesDir, "S1").writeText("{}\n")
        // Moves the looper's clock forward one second, so work the activity scheduled within that
        // second runs and notices the new file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fabSync).visibility)
    }

    @Test
    fun stopClosesServerSessionOrKeepsItOpenOnFailure() {
        // The server knows no session named unknown and answers 404; the app must keep the session
        // and the Stop button.
        prefs.setOpenSession("unknown", System.currentTimeMillis())
        val a = launch()
        a.click(R.id.btnPointageToggle)
        waitFor { toast()?.startsWith("Stop échoué (404)") == true }
        assertEquals("unknown", prefs.sessionId)
        assertEquals("Stop", a.text(R.id.btnPointageToggle))

        val s = server.open(device)
        prefs.setOpenSession(s.id, s.startedAtMs)
        // A reminder is scheduled so the test can see Stop cancel it.
        StopReminder.schedule(app, 60_000)
        a.click(R.id.btnPointageToggle)
        waitFor { prefs.sessionId == null }
        assertNotNull(server.find(s.id)!!.stop)
        assertNull(server.openSessionOf(device))
        // After a stop, the session id moves to pendingSyncSessionId, the alarm is gone and the
        // tracking service is sent ACTION_STOP.
        assertEquals(s.id, prefs.pendingSyncSessionId)
        assertTrue(alarms().isEmpty())
        assertEquals(TrackingService.ACTION_STOP, lastStartedService().action)
        assertEquals("Start", a.text(R.id.btnPointageToggle))
        assertEquals("Prêt", a.text(R.id.textStatus))
    }

    @Test
    fun syncSendsPointsOrKeepsFileOnFailure() {
        val a = launch()
        a.click(R.id.fabSync)
        assertEquals("Aucune session à synchroniser", toast())

        val lines = """{"recorded_at":"2026-01-05T08:00:00Z","latitude":48.58,"longitude":7.75,"provider":"gps"}
            |{"recorded_at":"2026-01-05T08:00:30Z","latitude":48.59,"longitude":7.76,"provider":"gps"}
            |""".trimMargin()
        // lost has no session on the server, so the sync gets 404, and both the file and the
        // pending id must survive.
        val lost = FileUtil.queueFile(app.filesDir, "lost").apply { writeText(lines) }
        prefs.pendingSyncSessionId = "lost"
        a.click(R.id.fabSync)
        waitFor { toast()?.startsWith("Sync échoué (404)") == true }
        assertTrue(lost.exists())
        assertEquals("lost", prefs.pendingSyncSessionId)

        val s = server.open(device).apply { stop = JSONObject() }
        val file = FileUtil.queueFile(app.filesDir, s.id).apply { writeText(lines) }
        prefs.pendingSyncSessionId = s.id
        a.click(R.id.fabSync)
        waitFor { toast() == "Envoyé : 2 point(s)" }
        assertEquals(listOf(48.58, 48.59), s.points.map { it.getDouble("latitude") })
        assertFalse(file.exists())
        assertNull(prefs.pendingSyncSessionId)

        // Points the tracking service appends while the request runs stay for the next sync.
        val open = server.open(device)
        prefs.setOpenSession(open.id, open.startedAtMs)
        val live = FileUtil.queueFile(app.filesDir, open.id).apply { writeText(lines) }
        // Clears the earlier, identical toast so that waitFor below waits for this sync's own
        // answer.
        ShadowToast.reset()
        a.click(R.id.fabSync)
        // Waits up to 5 s until the server holds both points, so the late line below cannot be
        // part of that request. This wait never fails on its own; the waitFor after it does.
        repeat(100) { if (open.points.size < 2) Thread.sleep(50) }
        val late = """{"recorded_at":"2026-01-05T08:01:00Z","latitude":48.6,"longitude":7.77,"provider":"gps"}"""
        live.appendText(late + "\n")
        waitFor { toast() == "Envoyé : 2 point(s)" }
        // Only the sent lines leave the open session's file; the late one stays for the next sync.
        assertEquals(listOf(late), live.readLines())
    }

    @Test
    fun resumeAdoptsServersOpenSession() {
        val s = server.open(device, startedAtMs = System.currentTimeMillis() - 600_000)
        val a = launch()
        // No click here: launching alone must find the server's open session and take it over,
        // start tracking and set one reminder.
        waitFor { prefs.sessionId != null }
        assertEquals(s.id, prefs.sessionId)
        assertEquals(s.startedAtMs, prefs.sessionStartAt)
        assertTrackingStartedFor(s.id)
        assertEquals(1, alarms().size)
        assertEquals("En cours", a.text(R.id.textStatus))
    }
}
