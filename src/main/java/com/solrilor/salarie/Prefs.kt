/*
 * Wraps private SharedPreferences that hold settings and session state. The install id is
 * generated lazily and the setters normalize their input. The open session is written and cleared
 * with a synchronous commit, while the other writes use an asynchronous apply.
 */
package com.solrilor.salarie

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.UUID

class Prefs(context: Context) {
    private val app = context.applicationContext
    private val p = app.getSharedPreferences("", Context.MODE_PRIVATE)

    /** Identifiant d’installation : 16 caractères hexadécimaux, créé au premier accès. */
    val installDeviceId: String
        get() {
            var id = p.getString("install_device_id", null)
            // A blank stored id is replaced, as is a missing one. The new value is a UUID's hex
            // digits without dashes, uppercased and cut to its first 16 characters.
            if (id.isNullOrBlank()) {
                id = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT).take(16)
                p.edit().putString("install_device_id", id).apply()
            }
            return id
        }

    /**
     * The setter strips trailing slashes. The getter falls back to the default_base_url resource
     * when no value is stored.
     */
    var baseUrl: String
        get() = p.getString("base_url", app.getString(R.string.default_base_url)) ?: ""
        set(v) = p.edit().putString("base_url", v.trimEnd('/')).apply()

    /** Identifiant technique du salarié. */
    var employeeId: String
        get() = p.getString("employee_id", "") ?: ""
        set(v) = p.edit().putString("employee_id", v.trim()).apply()

    var siteId: String
        get() = p.getString("site_id", "") ?: ""
        set(v) = p.edit().putString("site_id", v.trim()).apply()

    /** Minutes avant rappel ; défaut 2 h, borné entre 0 et 12 h. */
    var reminderAfterMinutes: Int
        get() = p.getInt("reminder_after_minutes", 120)
        set(v) = p.edit().putInt("reminder_after_minutes", v.coerceIn(0, 12 * 60)).apply()

    /**
     * Assigning null removes the key, because putString with a null value acts as remove.
     * setOpenSession writes this key and the start time together in one commit.
     */
    var sessionId: String?
        get() = p.getString("session_id", null)
        set(v) = p.edit().putString("session_id", v).apply()

    /**
     * Returns 0 when no start time is stored.
     */
    var sessionStartAt: Long
        get() = p.getLong("session_start_at", 0L)
        set(v) = p.edit().putLong("session_start_at", v).apply()

    /** Écriture synchrone de la session ouverte et de son heure de début. */
    fun setOpenSession(sessionId: String, startAtUtcMillis: Long): Boolean =
        p.edit()
            .putString("session_id", sessionId)
            .putLong("session_start_at", startAtUtcMillis)
            .commit()

    /**
     * This key is separate from session_id. clearOpenSession leaves it in place, and only
     * clearPendingSync removes it.
     */
    var pendingSyncSessionId: String?
        get() = p.getString("pending_sync_session_id", null)
        set(v) = p.edit().putString("pending_sync_session_id", v).apply()

    /**
     * commit blocks until the removal is written, so it is stored before the caller continues. The
     * Boolean result is ignored.
     */
    fun clearOpenSession() {
        p.edit()
            .remove("session_id")
            .remove("session_start_at")
            .commit()
    }

    fun clearPendingSync() {
        p.edit().remove("pending_sync_session_id").apply()
    }
}
