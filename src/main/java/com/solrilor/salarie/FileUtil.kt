/*
 * Maps a session id to its JSONL queue file in a directory, and deletes that file if it exists.
 */
package com.solrilor.salarie

import java.io.File

object FileUtil {
    fun queueFile(dir: File, sessionId: String): File =
        File(dir, "gps_$sessionId.jsonl")

    fun clearQueueFile(dir: File, sessionId: String) {
        val f = queueFile(dir, sessionId)
        if (f.exists()) f.delete()
    }
}
