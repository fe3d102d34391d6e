/*
 * Sends blocking JSON POST and GET requests through one shared OkHttp client with fixed timeouts,
 * and returns the HTTP status paired with the body text. A transport failure throws IOException.
 * Because execute() blocks, callers must run these calls off the Android main thread.
 */
package com.solrilor.salarie

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ElsauApi {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    @Throws(IOException::class)
    fun postJson(baseUrl: String, path: String, json: JSONObject): Pair<Int, String> {
        val url = baseUrl.trimEnd('/') + path
        val body = json.toString().toRequestBody(jsonMedia)
        val req = Request.Builder().url(url).post(body).build()
        // Non-2xx statuses are returned rather than thrown. use closes the response, and a missing
        // body becomes "".
        client.newCall(req).execute().use { resp ->
            return resp.code to resp.body?.string().orEmpty()
        }
    }

    @Throws(IOException::class)
    fun getJson(baseUrl: String, pathWithQuery: String): Pair<Int, String> {
        val url = baseUrl.trimEnd('/') + pathWithQuery
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            return resp.code to resp.body?.string().orEmpty()
        }
    }
}
