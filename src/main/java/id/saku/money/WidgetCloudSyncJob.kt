/*
 * Runs a background sync of the signed-in account's ledger with a remote service, then applies
 * pending spreadsheet changes. onStartJob starts a worker thread that calls syncOnce. syncOnce
 * reads the cloud state JSON from shared preferences and uploads the ledger, falling back to
 * pullRemoteState on a 409 conflict, and pushSheets then sends row batches to the sheet endpoints.
 * Every network call goes through sendWithSessionRefresh, which checks the account, refreshes
 * tokens once on 401 and delegates to sendHttpRequest. Sync methods return true for "finished, do
 * not reschedule" and false for "retry later"; onStopJob sets stopRequested and disconnects the
 * connection stored in activeConnection.
 */
package id.saku.money

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread
import org.json.JSONObject

class WidgetCloudSyncJob : JobService() {
    /**
     * Holds one response: the status, the raw body bytes (empty when no stream was available) and
     * three values parsed from X-Saku response headers.
     */
    private data class HttpResult(
        val status: Int,
        val bytes: ByteArray,
        val revision: Int?,
        val spreadsheetUrl: String?,
        val sheetPending: Boolean,
    ) {
        /**
         * Decodes the body as UTF-8 on every read; callers parse it with JSONObject.
         */
        val bodyText: String get() = bytes.toString(Charsets.UTF_8)
    }

    /**
     * Written by onStopJob on the main thread and read by the worker thread, so it is volatile;
     * syncOnce checks it each round and ensureSameAccount throws when it is set.
     */
    @Volatile private var stopRequested = false
    /**
     * Set by sendHttpRequest only while a request is running and cleared in its finally block, so
     * onStopJob disconnects at most the current request.
     */
    @Volatile private var activeConnection: HttpURLConnection? = null
    /**
     * Account id captured by syncOnce; sendHttpRequest sends it as a header, and
     * ensureSameAccount, pullRemoteState and pushSheets compare the stored account against it.
     */
    private var userId = ""

    /**
     * Returning true tells the scheduler the work continues on the thread and ends with
     * jobFinished.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        stopRequested = false
        thread(name = "saku-background-sync") {
            val result = runCatching { syncOnce() }
            // An exception yields getOrDefault(false), so reschedule is true: for example, an
            // IllegalStateException from ensureSameAccount retries later, and a true result
            // finishes without rescheduling.
            val reschedule = !(result.getOrDefault(false))
            // After a stop the system has already handled the job through onStopJob, so
            // jobFinished is skipped.
            if (!stopRequested) jobFinished(params, reschedule)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopRequested = true
        // Disconnecting makes the blocked read on the worker thread throw; runCatching in
        // onStartJob absorbs it.
        activeConnection?.disconnect()
        return true
    }

    /**
     * Runs at most three rounds; a round repeats only when the upload succeeded but the local
     * ledger changed while it was in flight.
     */
    private fun syncOnce(): Boolean {
        // While the app's activity is started, the job backs off and asks to be rescheduled.
        if (MainActivity.isStarted) return false
        val preferences =
            getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        // Without a stored session there is nothing to sync, so the job ends without rescheduling.
        if (SecureSessionStore.INSTANCE.load(this) == null) return true
        repeat(3) {
            if (stopRequested) return true
            val stateJson = preferences.getString("saku-cloud-state-v1", null) ?: return true
            val state = runCatching { JSONObject(stateJson) }.getOrElse { return true }
            val accountId = state.optJSONObject("user")?.optString("id").orEmpty()
            if (accountId.isBlank()) return true
            userId = accountId
            val observedSnapshot = LedgerStore.INSTANCE.loadSnapshot(this, accountId)
            // The local snapshot has edits past its synced revision but the state says clean, so
            // dirty is committed first; if the synchronous commit fails, false requests a retry.
            if (observedSnapshot != null &&
                observedSnapshot.revision > observedSnapshot.syncedRevision &&
                !state.optBoolean("dirty")
            ) {
                if (!preferences.edit()
                    .putString("saku-cloud-state-v1", state.put("dirty", true).toString())
                    .commit()
                ) return false
            }
            // A clean state skips the upload and only handles pending sheet work.
            if (!state.optBoolean("dirty")) return pushSheets(state)
            val key = "saku-ledger-v3-$accountId"
            val snapshot = LedgerStore.INSTANCE.loadSnapshot(this, accountId)
            // The LedgerStore snapshot takes priority; the preferences copy under the per-account
            // key is used only when no snapshot exists.
            val ledgerJson = snapshot?.ledger?.toString()
                ?: preferences.getString(key, null)
                ?: return true
            // Unparsable ledger JSON ends the job without a retry.
            val body = runCatching { JSONObject(ledgerJson) }.getOrElse { return true }
            val baseRevision = state.optInt("revision", 0)
            val response = uploadSnapshot(body.toString(), baseRevision)
            // The server holds a newer revision: reconcile with the remote copy instead.
            if (response.status == 409) return pullRemoteState(preferences, key)
            if (response.status !in 200..299) {
                // Permanent client errors end the job; for example 503 or 429 return false and are
                // retried, while 400 returns true.
                return isPermanentFailure(response.status)
            }
            val responseJson = JSONObject(response.bodyText)
            // Without a revision in the response, the base revision sent is kept.
            val nextRevision = responseJson.optInt("revision", baseRevision)
            // Records the uploaded body as the sync base at the server's revision, only for
            // snapshot-backed ledgers.
            if (snapshot != null && responseJson.has("revision")) {
                LedgerStore.INSTANCE.saveSyncBase(this, accountId, responseJson.getInt("revision"), body)
            }
            val currentSnapshot = LedgerStore.INSTANCE.loadSnapshot(this, accountId)
            val currentLedger = currentSnapshot?.ledger?.toString()
                ?: preferences.getString(key, null)
            // With a snapshot, the ledger counts as current only if its revision did not move and
            // markSynced succeeds; otherwise the stored JSON text must equal what was uploaded.
            val ledgerStillCurrent = if (snapshot != null) {
                currentSnapshot?.revision == snapshot.revision &&
                    LedgerStore.INSTANCE.markSynced(this, accountId, snapshot.revision)
            } else {
                currentLedger == ledgerJson
            }
            // State is re-read because it may have been rewritten during the upload; an unreadable
            // or missing value falls back to the copy read at the start of the round.
            val latestState = preferences.getString("saku-cloud-state-v1", null)
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: state
            // If the account changed meanwhile, nothing is written for the old one.
            if (latestState.optJSONObject("user")?.optString("id") != accountId) return true
            if (!preferences.edit()
                .putString(
                    "saku-cloud-state-v1",
                    latestState.put("revision", maxOf(latestState.optInt("revision", 0), nextRevision))
                        .put("lastSyncedAt", java.time.Instant.now().toString())
                        .put(
                            "spreadsheetUrl",
                            responseJson.optString("spreadsheetUrl", latestState.optString("spreadsheetUrl")),
                        )
                        .put("sheetPending", responseJson.optBoolean("sheetPending"))
                        .put("dirty", !ledgerStillCurrent)
                        .toString(),
                )
                .commit()
            ) return false
            // When edits arrived during the upload, dirty stays true and the loop uploads again.
            if (ledgerStillCurrent) return pushSheets(latestState)
        }
        // Reached only after three rounds that all saw concurrent edits, so a retry is requested.
        return false
    }

    /**
     * Sheet sync runs in order: start fixes a target revision, baseline and target backups are
     * diffed, plan returns a resume cursor, grid sends the tab data, batches are posted from the
     * cursor, then finish. It returns true only when the final state is committed and neither
     * dirty nor sheet-pending.
     */
    private fun pushSheets(state: JSONObject): Boolean {
        if (!state.optBoolean("sheetPending") || state.optString("spreadsheetUrl").isBlank()) {
            return true
        }
        val start = sendWithSessionRefresh("/v2/sheets/start", "POST", "{}")
        if (start.status != 200) return isPermanentFailure(start.status)
        val target = JSONObject(start.bodyText).getInt("targetRevision")
        // The baseline may be null when the server answers 204; a missing target backup requests a
        // retry.
        val baseline = downloadBackup(
            sendWithSessionRefresh("/v2/sheets/snapshot?kind=baseline&format=manifest", "GET"),
        )
        val latest = downloadBackup(
            sendWithSessionRefresh("/v2/sheets/snapshot?kind=target&format=manifest", "GET"),
        ) ?: return false
        val patch = SheetDiffExporter.instance.buildDiff(baseline, latest)
        // The diff's first element is the list of row batches; the second is sent to the grid
        // endpoint as rows.
        val rows = patch.first as List<*>
        val tabs = patch.second
        val plan = sendWithSessionRefresh(
            "/v2/sheets/plan",
            "POST",
            JSONObject()
                .put("targetRevision", target)
                .put("total", rows.size)
                .toString(),
        )
        if (plan.status != 200) return isPermanentFailure(plan.status)
        val grid = sendWithSessionRefresh(
            "/v2/sheets/grid",
            "POST",
            JSONObject().put("targetRevision", target).put("rows", tabs).toString(),
        )
        if (grid.status != 200) {
            return isPermanentFailure(grid.status)
        }
        // Resume from the batch the server has already accepted.
        val cursor = JSONObject(plan.bodyText).getInt("cursor")
        for (index in cursor until rows.size) {
            // Waits 1.2 seconds between batch requests, but not before the first one sent.
            if (index > cursor) Thread.sleep(1_200)
            val row = (rows[index] as JSONObject)
                .put("targetRevision", target)
                .put("index", index)
            val rowPatch = SheetDiffExporter.instance.unescapeSlashes(row)
            var write = sendWithSessionRefresh("/v2/sheets/batch", "POST", rowPatch)
            // A 428 triggers one refresh call and one retry of the same batch; a second failure
            // falls through to the status check below.
            if (write.status == 428) {
                val refresh = sendWithSessionRefresh("/v2/sheets/refresh", "POST", "{}")
                if (refresh.status != 200) return isPermanentFailure(refresh.status)
                write = sendWithSessionRefresh("/v2/sheets/batch", "POST", rowPatch)
            }
            if (write.status != 200) return isPermanentFailure(write.status)
        }
        val finished = sendWithSessionRefresh(
            "/v2/sheets/finish",
            "POST",
            JSONObject().put("targetRevision", target).toString(),
        )
        if (finished.status != 200) return isPermanentFailure(finished.status)
        // State is read fresh after the long batch loop and skipped if the account changed.
        val preferences = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        val currentJson = preferences.getString("saku-cloud-state-v1", null) ?: return true
        val current = JSONObject(currentJson)
        if (current.optJSONObject("user")?.optString("id") != userId) return true
        // Because put updates current first, the final check uses the finish response's
        // sheetPending: if it reports true, the method returns false and the job is rescheduled.
        return preferences.edit()
            .putString(
                "saku-cloud-state-v1",
                current.put(
                    "sheetPending",
                    JSONObject(finished.bodyText).optBoolean("sheetPending"),
                ).toString(),
            )
            .commit() &&
            !current.optBoolean("dirty") &&
            !current.optBoolean("sheetPending")
    }

    /**
     * Handles a 409 conflict by fetching the remote backup. If it equals the local ledger, the
     * state adopts the remote revision, is marked clean and sheets are pushed. If it differs, the
     * method returns true without touching state, so dirty remains set.
     */
    private fun pullRemoteState(
        preferences: android.content.SharedPreferences,
        ledgerKey: String,
    ): Boolean {
        val remote = sendWithSessionRefresh("/v2/sync?format=manifest", "GET")
        if (remote.status !in 200..299) return isPermanentFailure(remote.status)
        // 204 means the server holds no backup, which ends the job.
        if (remote.status == 204) return true
        val backup = downloadBackup(remote) ?: return true
        val snapshot = LedgerStore.INSTANCE.loadSnapshot(this, userId)
        val localLedger = snapshot?.ledger?.toString()
            ?: preferences.getString(ledgerKey, null)
            ?: return true
        val preserveLocal = !CloudSyncScheduler.INSTANCE.jsonEquals(localLedger, backup)
        if (preserveLocal) return true
        // A local edit landed after the snapshot was read, so the method retries instead of
        // marking stale data synced.
        if (snapshot != null && LedgerStore.INSTANCE.loadSnapshot(this, userId)?.revision != snapshot.revision) {
            return false
        }
        val stateJson = preferences.getString("saku-cloud-state-v1", null)
        val state = stateJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return true
        if (state.optJSONObject("user")?.optString("id") != userId) return true
        if (snapshot != null) {
            // The sync base is saved only when the response carried a revision header.
            remote.revision?.let { LedgerStore.INSTANCE.saveSyncBase(this, userId, it, backup) }
        }
        if (snapshot != null && !LedgerStore.INSTANCE.markSynced(this, userId, snapshot.revision)) {
            return false
        }
        state.put("dirty", false)
            .put("revision", remote.revision ?: state.optInt("revision", 0))
            .put("lastSyncedAt", java.time.Instant.now().toString())
            .put("spreadsheetUrl", remote.spreadsheetUrl ?: state.optString("spreadsheetUrl"))
            .put("sheetPending", remote.sheetPending)
        // pushSheets runs only after the clean state has been committed, and receives that same
        // state.
        return preferences.edit().putString("saku-cloud-state-v1", state.toString()).commit() &&
            pushSheets(state)
    }

    // Client errors other than timeouts and rate limits are not worth retrying.
    private fun isPermanentFailure(statusCode: Int): Boolean =
        statusCode in 400..499 && statusCode != 408 && statusCode != 429

    /**
     * Throws to abort the current sync. With afterRefresh true, the stop and foreground checks are
     * skipped and only the stored account id is compared with userId.
     */
    private fun ensureSameAccount(afterRefresh: Boolean = false) {
        if (!afterRefresh && (stopRequested || MainActivity.isStarted)) {
            throw IllegalStateException("Background sync stopped")
        }
        val preferences =
            getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        val currentUserId = preferences.getString("saku-cloud-state-v1", null)
            ?.let { JSONObject(it).optJSONObject("user")?.optString("id") }
        // A missing state or user also gives null, which differs from userId and throws.
        if (currentUserId != userId) {
            throw IllegalStateException("Google account changed during synchronization")
        }
    }

    /**
     * Bodies up to 250,000 bytes go in one PUT; larger ones use start, chunk and finish. For
     * 600,000 bytes, chunks 0, 1 and 2 start at offsets 0, 250,000 and 500,000, and the last holds
     * 100,000 bytes.
     */
    private fun uploadSnapshot(body: String, baseRevision: Int): HttpResult {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // Anything over 10,000,000 bytes throws, which onStartJob turns into a reschedule.
        if (bytes.size > 10_000_000) {
            throw IllegalArgumentException("Saku data exceeds 10 MB")
        }
        if (bytes.size <= 250_000) {
            return sendWithSessionRefresh("/v2/sync?baseRevision=$baseRevision", "PUT", body)
        }

        val start = sendWithSessionRefresh(
            "/v2/sync/start",
            "POST",
            JSONObject()
                .put("baseRevision", baseRevision)
                .put("size", bytes.size)
                .toString(),
        )
        // A failed start is returned as-is so syncOnce applies its usual status handling,
        // including 409.
        if (start.status != 200) return start
        val startJson = JSONObject(start.bodyText)
        // The chunk size is fixed on both sides; any other value from the server throws.
        require(startJson.getInt("chunkBytes") == 250_000)
        val id = startJson.getString("id")
        for (offset in bytes.indices step 250_000) {
            val upload = sendWithSessionRefresh(
                "/v2/sync/chunk?id=$id&index=${offset / 250_000}",
                "PUT",
                bodyBytes = bytes.copyOfRange(
                    offset,
                    minOf(bytes.size, offset + 250_000),
                ),
            )
            if (upload.status != 200) return upload
        }
        return sendWithSessionRefresh(
            "/v2/sync/finish",
            "POST",
            JSONObject().put("id", id).toString(),
        )
    }

    /**
     * Checks the account, sends with the stored access token, and on 401 refreshes tokens once and
     * retries. The account is checked again after each request.
     */
    private fun sendWithSessionRefresh(
        path: String,
        method: String,
        body: String? = null,
        bodyBytes: ByteArray? = null,
    ): HttpResult {
        ensureSameAccount()
        var tokens = SecureSessionStore.INSTANCE.load(this)
            ?: throw IllegalStateException("Google session ended")
        val first = sendHttpRequest(path, method, body, tokens.accessToken, bodyBytes)
        if (first.status != 401) {
            ensureSameAccount()
            return first
        }
        val refreshed = sendHttpRequest(
            "/v1/auth/refresh",
            "POST",
            JSONObject().put("refreshToken", tokens.refreshToken).toString(),
            null,
        )
        // A failed refresh is returned to the caller, so a 401 from refresh counts as permanent in
        // isPermanentFailure.
        if (refreshed.status != 200) return refreshed
        ensureSameAccount(afterRefresh = true)
        // Aborts if the stored tokens changed while the refresh was in flight, so newer tokens are
        // not overwritten.
        check(SecureSessionStore.INSTANCE.load(this) == tokens) {
            "Google session changed during synchronization"
        }
        val tokenJson = JSONObject(refreshed.bodyText)
        tokens = SessionTokens(
            tokenJson.getString("accessToken"),
            tokenJson.getString("refreshToken"),
        )
        // The new pair is saved before the retry, so later calls load the refreshed tokens.
        SecureSessionStore.INSTANCE.save(this, tokens)
        ensureSameAccount()
        val retried = sendHttpRequest(path, method, body, tokens.accessToken, bodyBytes)
        ensureSameAccount()
        return retried
    }

    /**
     * Builds the URL from the saku.syncUrl system property or the built-in default, trimming
     * trailing slashes before appending the path.
     */
    private fun sendHttpRequest(
        path: String,
        method: String,
        body: String?,
        accessToken: String?,
        bodyBytes: ByteArray? = null,
    ): HttpResult {
        val payload = bodyBytes ?: body?.toByteArray(Charsets.UTF_8)
        return (URL("${System.getProperty("saku.syncUrl", "https://api.ledger-sync.example").trimEnd('/')}$path")
            .openConnection() as HttpURLConnection)
            .run {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Saku-User-Id", userId)
            setRequestProperty("X-Saku-App-Build", "17")
            // The version header is added only to PUTs under /v2/sync, which covers the single
            // upload and each chunk.
            if (path.startsWith("/v2/sync") && method == "PUT") {
                setRequestProperty("X-Saku-Version", "3")
            }
            if (!accessToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            doOutput = payload != null
            // A fixed length lets the payload stream without buffering; requests without a payload
            // do no output.
            if (payload != null) setFixedLengthStreamingMode(payload.size)
            // Kept so that onStopJob can abort the request in flight.
            activeConnection = this
            try {
                if (payload != null) outputStream.use { it.write(payload) }
                val statusCode = responseCode
                // Non-2xx responses are read from errorStream, which may be null and then yields
                // an empty body.
                val stream = if (statusCode in 200..299) inputStream else errorStream
                val rawStream = stream
                    ?.takeIf {
                        // The body is gunzipped only when the response header says gzip.
                        getHeaderField("X-Saku-Encoding") == "gzip"
                    }
                    ?.let { GZIPInputStream(it) }
                    ?: stream
                val bytes = rawStream?.use { it.readBytes() } ?: ByteArray(0)
                return HttpResult(
                    statusCode,
                    bytes,
                    getHeaderField("X-Saku-Revision")?.toIntOrNull(),
                    getHeaderField("X-Saku-Spreadsheet-Url"),
                    getHeaderField("X-Saku-Sheet-Pending") == "true",
                )
            } finally {
                // Cleared before disconnecting so onStopJob never acts on a finished connection.
                activeConnection = null
                disconnect()
            }
        }
    }

    /**
     * Returns null for 204. Otherwise it reads a manifest of 1 to 40 parts, fetches each part in
     * 250,000-byte ranges, checks the total against the manifest size and decodes the bytes by the
     * manifest encoding into JSON.
     */
    private fun downloadBackup(response: HttpResult): JSONObject? {
        if (response.status == 204) return null
        check(response.status == 200) { "Backup download failed" }
        val manifest = JSONObject(response.bodyText)
        val parts = manifest.getJSONArray("parts")
        val partCount = parts.length()
        require(partCount in 1..40)
        require(manifest.getInt("size") in 1..10_100_000)
        val compressed = java.io.ByteArrayOutputStream()
        for (index in 0 until parts.length()) {
            val part = parts.getJSONObject(index)
            val size = part.getInt("size")
            require(size in 1..10_100_000)
            val key = java.net.URLEncoder.encode(part.getString("key"), "UTF-8")
            for (offset in 0 until size step 250_000) {
                val chunk = sendWithSessionRefresh(
                    "/v2/sync/chunk?key=$key&offset=$offset",
                    "GET",
                )
                check(chunk.status == 200) { "Backup chunk is incomplete" }
                // Every range must be full except the last: a 600,000-byte part expects 250,000,
                // 250,000 and then 100,000 bytes.
                check(chunk.bytes.size == minOf(
                    250_000,
                    size - offset,
                )) { "Backup chunk is incomplete" }
                compressed.write(chunk.bytes)
                // The running total is capped during the download, not only after it ends.
                require(compressed.size() <= 10_100_000)
            }
        }
        check(compressed.size() == manifest.getInt("size"))
        // Only identity and gzip encodings are accepted; any other value throws.
        val stream = when (manifest.getString("encoding")) {
            "identity" -> ByteArrayInputStream(compressed.toByteArray())
            "gzip" -> GZIPInputStream(ByteArrayInputStream(compressed.toByteArray()))
            else -> error("Unsupported backup encoding")
        }
        return stream.bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
    }
}
