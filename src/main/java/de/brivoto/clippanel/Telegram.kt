/*
 * Backs up the app's entries to a Telegram chat through the Bot API and reads the latest backup
 * back. Settings live in the "telegram" shared preferences, and the token and password are stored
 * encrypted. setup, setInterval and clear each rewrite settings and then call schedule, which
 * keeps or cancels a persisted periodic job. autoIfDue and sendNow run send on one background
 * thread, guarded by the volatile running flag. send builds a blob with Backup.create, uploads it
 * with sendDocument, pins it, and records a content hash and time so due can skip unchanged data;
 * findChatAsync and fetchAsync use the same thread and answer on the main looper.
 */
package de.brivoto.clippanel

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Telegram {

    /**
     * These are the values stored under "interval". Any value other than WEEK or MONTH gets the
     * one-day gap, and OFF turns off both scheduling and automatic sending.
     */
    const val OFF = "off"
    const val DAY = "day"
    const val WEEK = "week"
    const val MONTH = "month"

    private const val JOB_ID = 4711
    /**
     * One hour: after a failed send, due waits this long past "errorTime" before trying again.
     */
    private const val ERROR_PAUSE = 60L * 60_000L

    /**
     * Set before work is queued on net and cleared in that work's finally block; sendNow and due
     * refuse to start while it is true.
     */
    @Volatile var running = false
        private set

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so every network task here runs one after another in submission order.
     */
    private val net = Executors.newSingleThreadExecutor()

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("telegram", Context.MODE_PRIVATE)

    /**
     * Returns "" when the key is absent or when decoding or decryption throws, so callers treat a
     * broken secret like an unset one.
     */
    private fun getSecret(c: Context, key: String): String =
        prefs(c).getString(key, null)?.let { runCatching { String(Crypto.decrypt(Base64.decode(it, Base64.NO_WRAP)), Charsets.UTF_8) }.getOrDefault("") } ?: ""

    /**
     * An empty value removes the key instead of storing an encrypted empty string. Either way the
     * stored hash is dropped, so due no longer sees the current data as already sent.
     */
    private fun putSecret(c: Context, key: String, v: String) {
        val e = prefs(c).edit()
        if (v.isNotEmpty()) e.putString(key, Base64.encodeToString(Crypto.encrypt(v.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)) else e.remove(key)
        e.remove("hash").apply()
    }

    fun token(c: Context) = getSecret(c, "token")
    fun password(c: Context) = getSecret(c, "pw")
    fun chat(c: Context) = prefs(c).getString("chat", "") ?: ""
    fun chatName(c: Context) = prefs(c).getString("chatName", "") ?: ""
    fun interval(c: Context) = prefs(c).getString("interval", DAY) ?: DAY
    fun last(c: Context) = prefs(c).getLong("last", 0L)
    fun lastError(c: Context) = prefs(c).getString("error", null)
    /**
     * The password check uses isNotEmpty rather than isNotBlank, so a password made only of spaces
     * still counts.
     */
    fun ready(c: Context) = token(c).isNotBlank() && chat(c).isNotBlank() && password(c).isNotEmpty()

    /**
     * Example: WEEK gives 7 × 86,400,000 = 604,800,000 ms.
     */
    private fun gap(c: Context) = when (interval(c)) {
        MONTH -> 30L * 86_400_000L
        WEEK -> 7L * 86_400_000L
        else -> 86_400_000L
    }

    /**
     * Returns 0 when nothing will run. Otherwise it is last plus gap, but never earlier than now,
     * so an overdue backup reports the current time; for example, last = 0 with DAY yields now.
     */
    fun next(c: Context): Long =
        if (interval(c) == OFF || !ready(c)) 0L else maxOf(last(c) + gap(c), System.currentTimeMillis())

    /**
     * The token is trimmed but the password is kept exactly as given. Removing "pinned" means the
     * next pin leaves any earlier pinned message in place, because prev is then 0.
     */
    fun setup(c: Context, token: String, chatId: String, chatName: String, pw: String) {
        putSecret(c, "token", token.trim())
        putSecret(c, "pw", pw)
        prefs(c).edit().putString("chat", chatId).putString("chatName", chatName).remove("error").remove("pinned").apply()
        schedule(c)
    }

    fun setInterval(c: Context, v: String) {
        prefs(c).edit().putString("interval", v).apply()
        schedule(c)
    }

    /**
     * Removes every setting, including secrets, last time and hash; schedule then cancels the job
     * because ready is false.
     */
    fun clear(c: Context) {
        prefs(c).edit().clear().apply()
        schedule(c)
    }

    /**
     * res is a string resource id shown by errorText; detail is optional extra text appended in
     * parentheses.
     */
    class TgError(val res: Int, val detail: String = "") : Exception(detail)

    /** Base address of the Bot API. */
    @Volatile var apiBase = "https://api.telegram.org"

    private fun api(token: String, method: String) =
        URL("$apiBase/bot${token.trim()}/$method")

    /**
     * Without params the request is a plain GET; with params it becomes a url-encoded POST (only
     * values are encoded, keys are sent as they are). Returns the "result" field of the JSON
     * reply. It throws TgError on 401/404 (token), when ok is false (Telegram error with its
     * description), and on IOException (network).
     */
    private fun call(token: String, method: String, params: Map<String, String> = emptyMap()): Any? {
        val con = (api(token, method).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            if (params.isNotEmpty()) {
                con.doOutput = true
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val body = params.entries.joinToString("&") { (k, v) ->
                    k + "=" + URLEncoder.encode(v, "UTF-8")
                }.toByteArray(Charsets.UTF_8)
                con.outputStream.use { it.write(body) }
            }
            val code = con.responseCode
            if (code == 401 || code == 404) throw TgError(R.string.tg_err_token)
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            // Non-2xx replies other than 401/404 still have their error body parsed, so Telegram's
            // description reaches the user.
            val text = stream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            if (!json.optBoolean("ok")) throw TgError(R.string.tg_err_telegram, json.optString("description", code.toString()))
            return json.opt("result")
        } catch (e: IOException) {
            throw TgError(R.string.tg_err_network, e.message ?: "")
        } finally {
            con.disconnect()
        }
    }

    /**
     * Scans getUpdates from newest to oldest and returns the first update that carries a chat, as
     * id to display name. The name falls back from title, to first plus last name, to the id
     * itself. Throws tg_err_no_chat when no update has a chat.
     */
    fun findChat(token: String): Pair<String, String> {
        val updates = call(token, "getUpdates") as? JSONArray
        if (updates != null) {
            for (i in updates.length() - 1 downTo 0) {
                val u = updates.getJSONObject(i)
                val msg = u.optJSONObject("message")
                    ?: u.optJSONObject("channel_post")
                    ?: u.optJSONObject("my_chat_member")
                val chat = msg?.optJSONObject("chat") ?: continue
                val title = chat.optString("title").ifBlank {
                    (chat.optString("first_name") + " " + chat.optString("last_name")).trim()
                }
                val id = chat.optLong("id").toString()
                return id to title.ifBlank { id }
            }
        }
        throw TgError(R.string.tg_err_no_chat)
    }

    /**
     * Produces lowercase hex SHA-256 of the UTF-8 text, 64 characters long; it is compared with
     * the stored hash to detect unchanged entries.
     */
    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * The upload must succeed before the hash, last time and error are updated, so a failure
     * leaves due free to retry. Any exception propagates to autoIfDue or sendNow. The hash stored
     * at the end is of the JSON taken here at the start.
     */
    private fun send(c: Context) {
        val json = Store.toJson().toString()
        val pw = password(c)
        if (pw.isEmpty()) throw TgError(R.string.tg_not_set_up)
        // The password's char copy is overwritten with spaces after Backup.create, even if that
        // call throws.
        val chars = pw.toCharArray()
        val blob = try {
            Backup.create(chars)
        } finally {
            chars.fill(' ')
        }
        val now = Date()
        // Locale.ROOT keeps the file name in the form clip-panel-yyyy-MM-dd-HHmm.clipbak
        // regardless of device locale, while the caption date uses the device's format.
        val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.ROOT).format(now)
        val app = c.applicationContext
        val version = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        }.getOrDefault("")
        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(now)
        val caption = "📋 Clip-Panel · $date\n" +
            count(app, R.plurals.n_entries, Store.entries.size) +
            " · " + version + "\n🔒 " + app.getString(R.string.tg_caption)
        val msgId = upload(token(c), chat(c), "clip-panel-$stamp.clipbak", blob, caption)
        pin(c, msgId)
        prefs(c).edit().putString("hash", hash(json)).putLong("last", System.currentTimeMillis()).remove("error").apply()
    }

    /**
     * This step is best-effort: every failure is swallowed, so a successful upload is never
     * reported as failed. The new id is saved only after pinChatMessage succeeds, and the previous
     * pin is removed only when it differs. A msgId of 0 from an unreadable response skips pinning.
     */
    private fun pin(c: Context, msgId: Long) {
        if (msgId <= 0) return
        val token = token(c)
        val chat = chat(c)
        val prev = prefs(c).getLong("pinned", 0L)
        try {
            call(token, "pinChatMessage", mapOf("chat_id" to chat, "message_id" to msgId.toString(), "disable_notification" to "true"))
            prefs(c).edit().putLong("pinned", msgId).apply()
            if (prev > 0 && prev != msgId) {
                try {
                    call(token, "unpinChatMessage", mapOf("chat_id" to chat, "message_id" to prev.toString()))
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds a multipart/form-data body by hand: three text fields, then the file part, then the
     * closing boundary with a trailing "--". The boundary includes nanoTime so it is unlikely to
     * appear in the data. Returns the message id, or 0.
     */
    private fun upload(token: String, chat: String, fileName: String, data: ByteArray, caption: String): Long {
        val boundary = "----clippanel" + System.nanoTime()
        val con = (api(token, "sendDocument").openConnection() as HttpURLConnection).apply {
            doOutput = true
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            DataOutputStream(con.outputStream.buffered()).use { out ->
                fun field(name: String, value: String) {
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
                    out.write(value.toByteArray(Charsets.UTF_8))
                    out.write("\r\n".toByteArray())
                }
                field("chat_id", chat.trim())
                field("caption", caption)
                field("disable_notification", "true")
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"document\"; filename=\"$fileName\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
                out.write(data)
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            val code = con.responseCode
            if (code !in 200..299) {
                val err = try {
                    JSONObject(con.errorStream.bufferedReader().use { it.readText() }).optString("description")
                } catch (e: Exception) {
                    ""
                }
                // 400 and 403 are reported as chat problems with Telegram's description. Other
                // codes keep the numeric code in the detail, e.g. "500 Bad Gateway", or just "500"
                // when no description was readable.
                throw when (code) {
                    401, 404 -> TgError(R.string.tg_err_token)
                    400, 403 -> TgError(R.string.tg_err_chat, err)
                    else -> TgError(R.string.tg_err_telegram, "$code $err".trim())
                }
            }
            // An unreadable success response still counts as sent, just without a message id to pin
            return try {
                (JSONObject(con.inputStream.bufferedReader().use { it.readText() }).optJSONObject("result")?.optLong("message_id") ?: 0L)
            } catch (e: Exception) {
                0L
            }
        } catch (e: IOException) {
            throw TgError(R.string.tg_err_network, e.message ?: "")
        } finally {
            con.disconnect()
        }
    }

    class Found(val data: ByteArray, val time: Long)

    /**
     * Returns null, not an error, when the chat has no pinned document, when the pinned file's
     * name does not start with "clip-panel", or when the file path is blank. The download uses the
     * separate /file/bot URL form. Telegram's date in seconds is turned into milliseconds, e.g.
     * 1,000 becomes 1,000,000.
     */
    private fun fetchPinned(token: String, chat: String): Found? {
        val info = call(token, "getChat", mapOf("chat_id" to chat)) as? JSONObject ?: return null
        val pinned = info.optJSONObject("pinned_message") ?: return null
        val doc = pinned.optJSONObject("document") ?: return null
        if (!doc.optString("file_name").startsWith("clip-panel")) return null
        val file = call(token, "getFile", mapOf("file_id" to doc.getString("file_id"))) as? JSONObject ?: return null
        val path = file.optString("file_path")
        if (path.isBlank()) return null
        val con = (URL("$apiBase/file/bot${token.trim()}/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            return Found(con.inputStream.use { it.readBytes() }, pinned.optLong("date") * 1000L)
        } catch (e: IOException) {
            throw TgError(R.string.tg_err_network, e.message ?: "")
        } finally {
            con.disconnect()
        }
    }

    /**
     * The cheap checks run first, so the entries are hashed only when everything else allows a
     * send. A recent error blocks sending for ERROR_PAUSE even after the gap has passed.
     */
    private fun due(c: Context): Boolean {
        if (interval(c) == OFF || !ready(c) || running) return false
        val now = System.currentTimeMillis()
        if (now - last(c) < gap(c)) return false
        val p = prefs(c)
        if (p.getString("error", null) != null && now - p.getLong("errorTime", 0L) < ERROR_PAUSE) return false
        val json = Store.toJson().toString()
        return hash(json) != p.getString("hash", null)
    }

    /**
     * done is always invoked: right away when nothing is due, otherwise on the net thread after
     * the attempt. It is not posted to the main looper. Errors are saved to prefs rather than
     * thrown.
     */
    fun autoIfDue(ctx: Context, done: (() -> Unit)? = null) {
        val c = ctx.applicationContext
        if (!due(c)) {
            done?.invoke()
            return
        }
        running = true
        net.execute {
            try {
                send(c)
            } catch (e: Exception) {
                prefs(c).edit().putString("error", errorText(c, e)).putLong("errorTime", System.currentTimeMillis()).apply()
            } finally {
                running = false
                done?.invoke()
            }
        }
    }

    /**
     * BackupError shows only its resource string; any other exception falls back to its message
     * or, failing that, toString.
     */
    fun errorText(c: Context, e: Throwable): String = when (e) {
        is TgError -> c.getString(e.res) + if (e.detail.isNotBlank()) " (" + e.detail + ")" else ""
        is BackupError -> c.getString(e.res)
        else -> e.message ?: e.toString()
    }

    /**
     * Returns early when a job with this id is already pending, so the existing periodic job keeps
     * its timing and setting changes do not reschedule it. The period is six hours with a two-hour
     * flex window, and the job needs only some network connection.
     */
    fun schedule(ctx: Context) {
        val c = ctx.applicationContext
        val js = c.getSystemService(JobScheduler::class.java) ?: return
        if (interval(c) == OFF || !ready(c)) {
            js.cancel(JOB_ID)
            return
        }
        if (js.getPendingJob(JOB_ID) != null) return
        js.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(c, BackupJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(6 * 60 * 60_000L, 120 * 60_000L)
                .setPersisted(true)
                .build()
        )
    }

    /**
     * Unlike autoIfDue, this skips due, so it sends even when the data is unchanged or an error
     * pause is active. done runs on the main looper and receives null on success or the error text
     * on failure.
     */
    fun sendNow(ctx: Context, done: (String?) -> Unit) {
        val c = ctx.applicationContext
        if (running) {
            done(c.getString(R.string.tg_busy))
            return
        }
        running = true
        net.execute {
            var error: String? = null
            try {
                send(c)
            } catch (e: Exception) {
                prefs(c).edit().putString("error", errorText(c, e)).putLong("errorTime", System.currentTimeMillis()).apply()
                error = errorText(c, e)
            } finally {
                running = false
            }
            main.post { done(error) }
        }
    }

    /**
     * The async helpers leave running untouched, so they can queue behind a send on net. Results
     * arrive on the main looper: the value with a null error on success, or null with the error
     * text on failure.
     */
    fun findChatAsync(ctx: Context, token: String, done: (Pair<String, String>?, String?) -> Unit) {
        val c = ctx.applicationContext
        net.execute {
            val r = runCatching { findChat(token) }
            main.post { done(r.getOrNull(), r.exceptionOrNull()?.let { errorText(c, it) }) }
        }
    }

    fun fetchAsync(ctx: Context, token: String, chat: String, done: (Found?, String?) -> Unit) {
        val c = ctx.applicationContext
        net.execute {
            val r = runCatching { fetchPinned(token, chat) }
            main.post { done(r.getOrNull(), r.exceptionOrNull()?.let { errorText(c, it) }) }
        }
    }
}
