// Stand-in for the Telegram Bot API: one bot on 127.0.0.1 (the JDK's HTTP server) doing for real the
// calls the app makes: getUpdates, sendDocument, pinChatMessage, unpinChatMessage, getChat, getFile
// and the file download. Chats exist once a test posts a message to the bot; a wrong token gets 401.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class TelegramBotApi(@Volatile var token: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** What Telegram.apiBase is set to. */
    val url = "http://127.0.0.1:" + server.address.port

    private val updates = JSONArray()
    private val chats = mutableMapOf<Long, JSONObject>()
    private val pins = mutableMapOf<Long, MutableList<JSONObject>>()
    private val sent = mutableMapOf<Long?, JSONObject>()
    private val files = mutableMapOf<String, ByteArray>()
    private var nextId = 1L

    init {
        server.createContext("/") { ex -> synchronized(this) { ex.use { handle(it) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun now() = System.currentTimeMillis() / 1000

    /** A group member writes [text] in group [chatId] called [title]. */
    @Synchronized fun post(chatId: Long, title: String, text: String) {
        val chat = JSONObject().put("id", chatId).put("type", "supergroup").put("title", title)
        chats[chatId] = chat
        val msg = JSONObject().put("message_id", nextId++).put("date", now()).put("chat", chat).put("text", text)
        updates.put(JSONObject().put("update_id", nextId++).put("message", msg))
    }

    /** The message pinned last in the chat, as getChat reports it. */
    @Synchronized fun pinned(chatId: Long): JSONObject? = pins[chatId]?.lastOrNull()

    /** How many documents the bot has sent. */
    @Synchronized fun documents() = files.size

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        if (path.startsWith("/file/bot")) {
            val (tok, file) = path.removePrefix("/file/bot").split("/", limit = 2)
            val data = files[file.substringAfterLast('/').substringBefore('.')]
            if (tok != token || data == null) return reply(ex, 404, error(404, "Not Found"))
            ex.sendResponseHeaders(200, data.size.toLong())
            ex.responseBody.write(data)
            return
        }
        val (tok, method) = path.removePrefix("/bot").split("/", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        if (tok != token) return reply(ex, 401, error(401, "Unauthorized"))
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val p = if (type.startsWith("multipart/form-data")) multipart(body, type.substringAfter("boundary="))
            else form(listOfNotNull(ex.requestURI.rawQuery, String(body)).joinToString("&"))
        val chat = p["chat_id"]?.let { String(it.second).toLongOrNull() }?.let { chats[it] }
        fun arg(k: String) = p[k]?.let { String(it.second) }
        // getUpdates here ignores offset and always returns every update, unlike Telegram, which
        // drops updates once an offset confirms them.
        val result: Any = when (method) {
            "getUpdates" -> updates
            "sendDocument" -> {
                chat ?: return reply(ex, 400, error(400, "Bad Request: chat not found"))
                val (name, data) = p["document"] ?: return reply(ex, 400, error(400, "Bad Request: there is no document in the request"))
                val fileId = "doc" + nextId
                files[fileId] = data
                JSONObject().put("message_id", nextId++).put("date", now()).put("chat", chat)
                    .put("caption", arg("caption"))
                    .put("document", JSONObject().put("file_id", fileId).put("file_name", name).put("file_size", data.size))
                    .also { sent[it.getLong("message_id")] = it }
            }
            "pinChatMessage", "unpinChatMessage" -> {
                chat ?: return reply(ex, 400, error(400, "Bad Request: chat not found"))
                // Only documents this bot sent can be pinned, and unpinChatMessage needs a
                // message_id here, while Telegram accepts any chat message and unpins the latest
                // pin when the id is left out.
                val msg = sent[arg("message_id")?.toLongOrNull()]?.takeIf { it.getJSONObject("chat").getLong("id") == chat.getLong("id") }
                    ?: return reply(ex, 400, error(400, "Bad Request: message to pin not found"))
                val list = pins.getOrPut(chat.getLong("id")) { mutableListOf() }
                list.remove(msg)
                if (method == "pinChatMessage") list.add(msg)
                true
            }
            "getChat" -> {
                chat ?: return reply(ex, 400, error(400, "Bad Request: chat not found"))
                JSONObject(chat.toString()).put("pinned_message", pins[chat.getLong("id")]?.lastOrNull())
            }
            "getFile" -> {
                val id = arg("file_id")
                val data = files[id] ?: return reply(ex, 400, error(400, "Bad Request: invalid file_id"))
                JSONObject().put("file_id", id).put("file_size", data.size).put("file_path", "documents/$id.clipbak")
            }
            else -> return reply(ex, 404, error(404, "Not Found"))
        }
        reply(ex, 200, JSONObject().put("ok", true).put("result", result))
    }

    private fun error(code: Int, text: String) = JSONObject().put("ok", false).put("error_code", code).put("description", text)

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val out = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.write(out)
    }

    /** Form fields as (no file name, UTF-8 bytes). */
    private fun form(s: String) = s.split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to
            (null as String? to URLDecoder.decode(it.substringAfter("="), "UTF-8").toByteArray())
    }

    /** multipart/form-data parts as name to (file name, content); ISO-8859-1 keeps every byte as one char. */
    private fun multipart(body: ByteArray, boundary: String) =
        String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Regex(" name=\"([^\"]*)\"").find(head)!!.groupValues[1] to
                (Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) to content.toByteArray(Charsets.ISO_8859_1))
        }
}
