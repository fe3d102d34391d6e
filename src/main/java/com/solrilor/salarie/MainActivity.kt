/*
 * Runs a one-screen time clock: the user starts and stops a work session on a server, and the
 * screen shows elapsed time, status and a sync button. Start and stop each take one high-accuracy
 * location fix and post it with the request on a background thread. The answer is then applied on
 * the UI thread, which stores the session in Prefs and starts or stops TrackingService and
 * StopReminder. Prefs holds the shared state: sessionId marks an open session, and
 * pendingSyncSessionId marks a stopped session whose queued points are not yet sent.
 * refreshUiState reads that state after every change, and sync uploads the per-session queue file
 * and then trims the lines it sent.
 */
package com.solrilor.salarie

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.solrilor.salarie.databinding.ActivityMainBinding
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.textfield.TextInputEditText
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Prefs

    /**
     * Gates tickRunnable, so a tick that is already posted stops rescheduling itself once
     * stopTicker clears this flag.
     */
    private var ticking = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Rebuilds the timer once a second from the stored start time rather than from a local
     * counter, so elapsed time survives the activity being recreated. Example: a start 3,723,000
     * ms ago gives sec 3723, h 1, m 2, s 3, shown as "1:02:03".
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!ticking) return
            val startAt = prefs.sessionStartAt
            if (startAt > 0L) {
                // coerceAtLeast(0) keeps a start time that lies in the future from showing a
                // negative timer.
                val sec = ((System.currentTimeMillis() - startAt) / 1000L).coerceAtLeast(0L)
                val h = sec / 3600
                val m = (sec % 3600) / 60
                val s = sec % 60
                binding.textTimer.text = String.format("%d:%02d:%02d", h, m, s)
            }
            // Rechecks the sync button on every tick, because the queue file can grow during an
            // open session without any other UI event.
            if (prefs.sessionId != null) {
                updateSyncFabVisibility()
            }
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered as a field so that it exists before the activity starts. The callback goes on
     * only if every requested permission was granted.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val ok = granted.values.all { it }
        if (ok) onPermissionsOk() else toast("Autorisations position / notification nécessaires")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)

        binding.textDeviceId.text = "ID de l'appareil: ${prefs.installDeviceId}"

        binding.btnOpenSettings.setOnClickListener { showSettingsDialog() }

        // The toggle's meaning comes from Prefs, not from the button label: a non-blank sessionId
        // means this press stops the session.
        binding.btnPointageToggle.setOnClickListener {
            if (!prefs.sessionId.isNullOrBlank()) {
                doStop()
            } else {
                requestPermsAndStart()
            }
        }

        binding.fabSync.setOnClickListener { doSync() }

        // Pads the footer by the navigation bar height. The requestApplyInsets call below triggers
        // the first dispatch.
        ViewCompat.setOnApplyWindowInsetsListener(binding.footerStrip) { v, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, nav.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(binding.root)

        refreshUiState()
    }

    /**
     * refreshUiState restarts the ticker that onStop halted. With an open session, tracking is
     * restarted. Otherwise, if a server URL is set, the server is asked whether this device
     * already has an open session.
     */
    override fun onResume() {
        super.onResume()
        refreshUiState()
        if (!prefs.sessionId.isNullOrBlank()) {
            ensureTrackingForOpenSession()
        } else if (prefs.baseUrl.isNotBlank()) {
            reconcileOpenSessionFromServer()
        }
    }

    override fun onStop() {
        super.onStop()
        stopTicker()
    }

    /**
     * Si le cache Android n’a pas la session ouverte mais le serveur si (déjà appairé sur cet ID),
     * récupère l’id et lance l’UI + GPS.
     */
    private fun reconcileOpenSessionFromServer() {
        // Runs on its own thread because the network call may not run on the main thread. Every
        // failure is dropped silently.
        thread {
            try {
                val q = URLEncoder.encode(
                    prefs.installDeviceId,
                    StandardCharsets.UTF_8.toString(),
                )
                val (code, text) = ElsauApi.getJson(
                    prefs.baseUrl,
                    "/api/v1/sessions/current-for-device?device_id=$q",
                )
                if (code != 200) return@thread
                val jo = JSONObject(text)
                val sid = jo.optString("id", "")
                val ms = jo.optLong("started_at_ms", 0L)
                // A reply without an id or without a positive start time counts as no open
                // session.
                if (sid.isBlank() || ms <= 0L) return@thread
                runOnUiThread {
                    // Rechecked on the UI thread because a session may have been opened locally
                    // while the request was in flight. In that case the local session wins.
                    if (!prefs.sessionId.isNullOrBlank()) return@runOnUiThread
                    // Tracking and the reminder start only if the local save reports success.
                    if (prefs.setOpenSession(sid, ms)) {
                        TrackingService.start(this, sid)
                        val delayMin = prefs.reminderAfterMinutes
                        if (delayMin > 0) {
                            // Minutes are turned into milliseconds as a Long: 90 minutes gives
                            // 5,400,000 ms.
                            StopReminder.schedule(this, delayMin * 60_000L)
                        }
                        refreshUiState()
                    }
                }
            } catch (_: Exception) {
                // réseau / JSON : ignorer dans cette résolution silencieuse
            }
        }
    }

    /** Relance le service GPS pour la session ouverte quand l’UI est au premier plan. */
    private fun ensureTrackingForOpenSession() {
        val sid = prefs.sessionId ?: return
        TrackingService.start(this, sid)
    }

    private fun showSettingsDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_settings, null)
        val url = v.findViewById<TextInputEditText>(R.id.dlgInputUrl)
        val emp = v.findViewById<TextInputEditText>(R.id.dlgInputEmployeeId)
        val site = v.findViewById<TextInputEditText>(R.id.dlgInputSiteId)
        val rem = v.findViewById<TextInputEditText>(R.id.dlgInputReminder)
        url.setText(prefs.baseUrl)
        emp.setText(prefs.employeeId)
        site.setText(prefs.siteId)
        rem.setText(prefs.reminderAfterMinutes.toString())
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_title)
            .setView(v)
            .setPositiveButton(R.string.save) { d, _ ->
                prefs.baseUrl = url.text?.toString().orEmpty()
                prefs.employeeId = emp.text?.toString().orEmpty()
                prefs.siteId = site.text?.toString().orEmpty()
                // Empty or non-numeric input keeps the old value. Numbers are clamped to 0..720,
                // so 1000 becomes 720 and -5 becomes 0. A value of 0 schedules no reminder when a
                // session starts.
                prefs.reminderAfterMinutes =
                    rem.text?.toString()?.toIntOrNull()?.coerceIn(0, 12 * 60) ?: prefs.reminderAfterMinutes
                toast("Réglages enregistrés")
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Maps the session state onto the button, status, timer and sync button. Every path that
     * changes the session in Prefs calls it afterwards.
     */
    private fun refreshUiState() {
        val open = !prefs.sessionId.isNullOrBlank()
        binding.btnPointageToggle.text = if (open) "Stop" else "Start"
        binding.btnPointageToggle.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this,
                if (open) R.color.elsau_stop_red else R.color.elsau_blue,
            ),
        )
        binding.textStatus.text = if (open) "En cours" else "Prêt"
        binding.viewStatusDot.setBackgroundResource(
            if (open) R.drawable.shape_status_dot else R.drawable.shape_status_dot_inactive,
        )
        if (open) {
            startTicker()
        } else {
            stopTicker()
            binding.textTimer.text = "0:00:00"
        }
        updateSyncFabVisibility()
    }

    private fun updateSyncFabVisibility() {
        val pending = prefs.pendingSyncSessionId
        val open = prefs.sessionId
        // The button shows if a stopped session awaits sync, or if the open session's queue file
        // is not empty.
        val show = pending != null ||
            (open != null && gpsQueueHasBytes(open))
        binding.fabSync.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun gpsQueueHasBytes(sessionId: String): Boolean {
        val f = FileUtil.queueFile(filesDir, sessionId)
        return f.exists() && f.length() > 0
    }

    private fun startTicker() {
        // Prevents a second chain of ticks. The removeCallbacks call before post also leaves at
        // most one pending tick.
        if (ticking) return
        ticking = true
        handler.removeCallbacks(tickRunnable)
        handler.post(tickRunnable)
    }

    private fun stopTicker() {
        ticking = false
        handler.removeCallbacks(tickRunnable)
    }

    private fun requestPermsAndStart() {
        // A new start is refused while the previous stopped session still has a non-empty queue
        // file. A missing or empty file lets the start through, even if pendingSyncSessionId is
        // still set.
        if (prefs.pendingSyncSessionId != null && FileUtil.queueFile(filesDir, prefs.pendingSyncSessionId!!).exists() &&
            FileUtil.queueFile(filesDir, prefs.pendingSyncSessionId!!).length() > 0
        ) {
            toast("Synchronisez d'abord la session terminée (bouton nuage)")
            return
        }
        val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val need = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only missing permissions are requested. If all are already held, the flow continues at
        // once.
        if (need.isEmpty()) onPermissionsOk() else permLauncher.launch(need.toTypedArray())
    }

    private fun onPermissionsOk() {
        // A server URL is required before any location fix is taken.
        if (prefs.baseUrl.isBlank()) {
            toast("Ouvrez Réglages (roue) et indiquez l'URL du serveur")
            showSettingsDialog()
            return
        }
        val fused = LocationServices.getFusedLocationProviderClient(this)
        val cts = CancellationTokenSource()
        // A failed fix still starts the session, just without coordinates.
        fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener { loc -> sendStart(loc) }
            .addOnFailureListener { sendStart(null) }
    }

    private fun sendStart(loc: Location?) {
        thread {
            try {
                // Employee and site are left out when blank. Accuracy is sent only when the fix
                // reports one.
                val body = JSONObject().apply {
                    put("device_id", prefs.installDeviceId)
                    if (prefs.employeeId.isNotBlank()) put("employee_id", prefs.employeeId)
                    if (prefs.siteId.isNotBlank()) put("site_id", prefs.siteId)
                    if (loc != null) {
                        put("latitude", loc.latitude)
                        put("longitude", loc.longitude)
                        if (loc.hasAccuracy()) put("accuracy_m", loc.accuracy.toDouble())
                    }
                }
                val (code, text) = ElsauApi.postJson(prefs.baseUrl, "/api/v1/sessions/start", body)
                runOnUiThread {
                    if (code !in 200..299) {
                        // A 409 is read as the server already holding an open session for this
                        // device: its id and start time are adopted instead of failing. Without
                        // started_at_ms, the current time is used, so the timer starts from zero.
                        if (code == 409) {
                            try {
                                val jo = JSONObject(text)
                                val oid = jo.optString("open_session_id", "")
                                val ms = jo.optLong("started_at_ms", 0L)
                                if (oid.isNotBlank()) {
                                    val startMs = if (ms > 0L) ms else System.currentTimeMillis()
                                    if (prefs.setOpenSession(oid, startMs)) {
                                        TrackingService.start(this, oid)
                                        val delayMin = prefs.reminderAfterMinutes
                                        if (delayMin > 0) {
                                            StopReminder.schedule(this, delayMin * 60_000L)
                                        }
                                        refreshUiState()
                                        toast("Pointage actif — reprise (session déjà ouverte)")
                                    } else {
                                        toast("Erreur d'enregistrement local")
                                    }
                                } else {
                                    toast("Start échoué (409): $text")
                                }
                            } catch (_: Exception) {
                                toast("Start échoué (409): $text")
                            }
                        } else {
                            toast("Start échoué ($code): $text")
                        }
                        return@runOnUiThread
                    }
                    // A body that is not JSON counts as an answer without an id.
                    val id = try { JSONObject(text).optString("id", "") } catch (_: Exception) { "" }
                    if (id.isBlank()) {
                        toast("Réponse invalide (pas d'id)")
                        return@runOnUiThread
                    }
                    // A newly created session times itself from the local clock, not from any
                    // server time.
                    val startMs = System.currentTimeMillis()
                    if (!prefs.setOpenSession(id, startMs)) {
                        toast("Erreur d'enregistrement local")
                        return@runOnUiThread
                    }
                    // Empties any existing queue file for this id before tracking begins writing
                    // to it.
                    FileUtil.clearQueueFile(filesDir, id)
                    TrackingService.start(this, id)
                    val delayMin = prefs.reminderAfterMinutes
                    if (delayMin > 0) {
                        StopReminder.schedule(this, delayMin * 60_000L)
                    }
                    refreshUiState()
                    toast("Session démarrée")
                }
            } catch (e: Exception) {
                // Network, JSON-building or other exceptions on the worker thread are reported on
                // the UI thread, because a toast needs it.
                runOnUiThread { toast(e.message ?: "Erreur réseau") }
            }
        }
    }

    private fun doStop() {
        val sid = prefs.sessionId
        if (sid == null) {
            toast("Pas de session en cours")
            return
        }
        // Mirrors start: one location fix is taken, and a failed fix still stops the session,
        // without coordinates.
        val fused = LocationServices.getFusedLocationProviderClient(this)
        val cts = CancellationTokenSource()
        fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener { loc -> sendStop(sid, loc) }
            .addOnFailureListener { sendStop(sid, null) }
    }

    private fun sendStop(sid: String, loc: Location?) {
        thread {
            try {
                val body = JSONObject().apply {
                    put("session_id", sid)
                    if (loc != null) {
                        put("latitude", loc.latitude)
                        put("longitude", loc.longitude)
                        if (loc.hasAccuracy()) put("accuracy_m", loc.accuracy.toDouble())
                    }
                }
                val (code, text) = ElsauApi.postJson(prefs.baseUrl, "/api/v1/sessions/stop", body)
                runOnUiThread {
                    // On a non-2xx answer, the local session stays open and nothing else changes.
                    if (code !in 200..299) {
                        toast("Stop échoué ($code): $text")
                        return@runOnUiThread
                    }
                    StopReminder.cancel(this)
                    TrackingService.stop(this)
                    // pendingSyncSessionId is set before the open session is cleared, so
                    // refreshUiState still shows the sync button for this session's queue.
                    prefs.pendingSyncSessionId = sid
                    prefs.clearOpenSession()
                    refreshUiState()
                    toast("Session arrêtée — appuyez sur le nuage pour envoyer le trajet")
                }
            } catch (e: Exception) {
                runOnUiThread { toast(e.message ?: "Erreur") }
            }
        }
    }

    private fun doSync() {
        if (prefs.baseUrl.isBlank()) {
            toast("Configurez l'URL dans Réglages")
            showSettingsDialog()
            return
        }
        // An open session takes priority, so while one is open, a pending older session is not
        // sent from here.
        val sid = prefs.sessionId ?: prefs.pendingSyncSessionId
        if (sid == null) {
            toast("Aucune session à synchroniser")
            return
        }
        val f = FileUtil.queueFile(filesDir, sid)
        thread {
            try {
                val arr = JSONArray()
                // readCount counts every line read, blank ones included, so the later trim drops
                // exactly those lines even though blank lines were not sent. Example: 5 lines with
                // one blank send 4 points and drop 5 lines.
                var readCount = 0
                if (f.exists()) {
                    // A malformed line makes JSONObject throw, which aborts the whole sync with a
                    // toast and deletes nothing.
                    f.readLines().also { readCount = it.size }.forEach { line ->
                        if (line.isNotBlank()) arr.put(JSONObject(line))
                    }
                }
                val body = JSONObject()
                    .put("session_id", sid)
                    .put("points", arr)
                    .put("mark_synced", true)
                val (code, text) = ElsauApi.postJson(prefs.baseUrl, "/api/v1/sync", body)
                runOnUiThread {
                    if (code !in 200..299) {
                        toast("Sync échoué ($code): $text")
                        return@runOnUiThread
                    }
                    // The lines sent are removed only after a 2xx answer; on any failure the points
                    // stay on disk for another try. Lines the tracking service appended during the
                    // request stay for the next sync; the file goes once nothing is left.
                    val rest = if (f.exists()) f.readLines().drop(readCount) else emptyList()
                    if (rest.isEmpty()) f.delete() else f.writeText(rest.joinToString("\n", postfix = "\n"))
                    // The pending marker is cleared only when it names the session just synced.
                    // Syncing the open session leaves an older pending one in place.
                    if (prefs.pendingSyncSessionId == sid) {
                        prefs.clearPendingSync()
                    }
                    refreshUiState()
                    // The count reports the points sent, not the lines kept for later.
                    toast("Envoyé : ${arr.length()} point(s)")
                }
            } catch (e: Exception) {
                runOnUiThread { toast(e.message ?: "Erreur") }
            }
        }
    }

    /**
     * Needs the UI thread. Every caller on a worker thread reaches it through runOnUiThread.
     */
    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
