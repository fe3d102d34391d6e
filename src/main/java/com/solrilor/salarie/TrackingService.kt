/*
 * Runs as a foreground service that, once given a session id, requests high-accuracy fused
 * location updates and appends each fix as one JSON line to that session's queue file in filesDir.
 * A STOP action removes the updates, drops the notification and ends the service. The callback and
 * the current queue file are shared by onStartCommand, the location callback and stopUpdates.
 * startUpdates removes any earlier callback first, so repeated start commands never register
 * twice.
 */
package com.solrilor.salarie

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File
import java.time.Instant
import org.json.JSONObject

/** Service premier plan : échantillons GPS dans un fichier JSONL jusqu’à l’arrêt volontaire. */
class TrackingService : Service() {
    /**
     * Assigned in onCreate, which runs before any onStartCommand, so it is initialized whenever it
     * is used.
     */
    private lateinit var fused: FusedLocationProviderClient
    /**
     * Stays null until a start command resolves a session. While it is null, the callback drops
     * incoming fixes.
     */
    private var queueFile: File? = null
    private var callback: LocationCallback? = null

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_START and a null intent both take the else branch. The system delivers a null
        // intent when it recreates a START_STICKY service, and the session id then comes from
        // Prefs.
        return when (intent?.action) {
            ACTION_STOP -> {
                stopUpdates()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                START_NOT_STICKY
            }
            else -> {
                // Uses the extra first, then the stored open session. If both are null or blank,
                // the service stops without entering the foreground.
                val sid = intent?.getStringExtra(EXTRA_SESSION_ID) ?: Prefs(this).sessionId
                if (sid.isNullOrBlank()) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                // If the session changes on a later start command, fixes from then on go to the
                // new session's file.
                queueFile = FileUtil.queueFile(filesDir, sid)
                startForeground(NOTIF_ID, buildNotification())
                startUpdates()
                // START_STICKY asks the system to recreate the service after it is killed, which
                // leads to the null-intent path above.
                START_STICKY
            }
        }
    }

    private fun startUpdates() {
        stopUpdates()
        // The target interval is 30 s, but fixes may arrive as often as every 12 s when other
        // clients obtain them.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 30_000L)
            .setMinUpdateIntervalMillis(12_000L)
            .build()
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val f = queueFile ?: return
                // One result can batch several fixes, and each becomes its own line with its own
                // timestamp.
                for (loc in result.locations) {
                    val line = JSONObject().apply {
                        // loc.time is in epoch milliseconds. Instant.toString gives ISO-8601 UTC,
                        // so for example 0 becomes "1970-01-01T00:00:00Z".
                        put("recorded_at", Instant.ofEpochMilli(loc.time).toString())
                        put("latitude", loc.latitude)
                        put("longitude", loc.longitude)
                        // accuracy_m is omitted when the fix has no accuracy estimate.
                        if (loc.hasAccuracy()) put("accuracy_m", loc.accuracy)
                        put("provider", loc.provider ?: "fused")
                    }
                    // The trailing newline keeps the file at exactly one JSON object per line.
                    f.appendText(line.toString() + "\n")
                }
            }
        }
        try {
            // Callbacks run on the main looper, so the callback and onStartCommand read and write
            // queueFile on the same thread.
            fused.requestLocationUpdates(req, callback!!, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Without location permission the request throws SecurityException, and the service
            // stops itself.
            stopSelf()
        }
    }

    private fun stopUpdates() {
        callback?.let { fused.removeLocationUpdates(it) }
        callback = null
    }

    private fun createChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        mgr.createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        val i = Intent(this, MainActivity::class.java)
        val open = PendingIntent.getActivity(
            this,
            0,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "com.solrilor.salarie.START"
        const val ACTION_STOP = "com.solrilor.salarie.STOP"
        const val EXTRA_SESSION_ID = "session_id"
        private const val NOTIF_ID = 7101
        private const val CHANNEL_ID = ""

        fun start(ctx: Context, sessionId: String) {
            val i = Intent(ctx, TrackingService::class.java).setAction(ACTION_START)
            i.putExtra(EXTRA_SESSION_ID, sessionId)
            // startForegroundService requires the service to call startForeground soon.
            // onStartCommand does this right after it resolves the session.
            ctx.startForegroundService(i)
        }

        fun stop(ctx: Context) {
            val i = Intent(ctx, TrackingService::class.java).setAction(ACTION_STOP)
            // The running service handles ACTION_STOP by removing updates and stopping itself.
            ctx.startService(i)
        }
    }
}
