/*
 * Serves JSON over the JDK HTTP server. Every request goes through one synchronized answer method,
 * which parses POST bodies as JSON and picks the reply by method and path. Start gives 201 with a
 * new id, or 409 with the device's open session. Stop gives 404 for an unknown session and 409 for
 * a closed one. Sync appends points in order. Tests also read and seed sessions directly through
 * the synchronized helpers.
 */
package com.solrilor.salarie.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONObject

/**
 * Stand-in for the company server, which can't be had here: the four endpoints the app calls, on the
 * JDK's HTTP server on a free loopback port, with the work sessions kept in memory. Tests and the
 * app's start (AppStart) run it; the app reaches it through the URL set in its settings.
 */
class CompanyServer : AutoCloseable {
    class Session(val id: String, val deviceId: String, val startedAtMs: Long) {
        var stop: JSONObject? = null
        val points = mutableListOf<JSONObject>()
    }

    val sessions = mutableListOf<Session>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The URL as a user types it in the settings, with its trailing slash. */
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex ->
            try {
                answer(ex)
            } finally {
                ex.close()
            }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    @Synchronized
    fun openSessionOf(deviceId: String): Session? = sessions.find { it.deviceId == deviceId && it.stop == null }

    @Synchronized
    fun find(id: String): Session? = sessions.find { it.id == id }

    /** Opens a session for the device, as a start that succeeds does. */
    @Synchronized
    fun open(deviceId: String, startedAtMs: Long = System.currentTimeMillis()) =
        Session(UUID.randomUUID().toString(), deviceId, startedAtMs).also { sessions += it }

    @Synchronized
    private fun answer(ex: HttpExchange) {
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString()) else null
        val (code, json) = when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /api/v1/sessions/start" -> {
                val device = body!!.optString("device_id")
                val open = openSessionOf(device)
                when {
                    device.isBlank() -> 400 to JSONObject().put("error", "device_id required")
                    open != null -> 409 to JSONObject()
                        .put("open_session_id", open.id).put("started_at_ms", open.startedAtMs)
                    else -> open(device).let {
                        201 to JSONObject().put("id", it.id).put("started_at_ms", it.startedAtMs)
                    }
                }
            }
            "POST /api/v1/sessions/stop" -> {
                val s = find(body!!.optString("session_id"))
                when {
                    s == null -> 404 to JSONObject().put("error", "unknown session")
                    s.stop != null -> 409 to JSONObject().put("error", "session already closed")
                    else -> {
                        s.stop = body.put("stopped_at_ms", System.currentTimeMillis())
                        200 to JSONObject().put("id", s.id)
                    }
                }
            }
            "GET /api/v1/sessions/current-for-device" -> {
                val device = query(ex)["device_id"].orEmpty()
                openSessionOf(device)?.let { 200 to JSONObject().put("id", it.id).put("started_at_ms", it.startedAtMs) }
                    ?: (404 to JSONObject().put("error", "no open session"))
            }
            "POST /api/v1/sync" -> {
                val s = find(body!!.optString("session_id"))
                val points = body.optJSONArray("points")
                if (s == null || points == null) {
                    404 to JSONObject().put("error", "unknown session or no points")
                } else {
                    for (i in 0 until points.length()) s.points += points.getJSONObject(i)
                    200 to JSONObject().put("received", points.length()).put("synced", body.optBoolean("mark_synced"))
                }
            }
            else -> 404 to JSONObject().put("error", "no such endpoint")
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}
