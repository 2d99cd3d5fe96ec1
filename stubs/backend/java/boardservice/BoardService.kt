// Stand-in for the board service: REST calls, both WebSockets, language files and zips, on MockWebServer.
package boardservice

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.mivovel.counter.board.BaseUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.koin.core.module.Module
import org.koin.dsl.module
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class Account(
    val loginName: String, val password: String, val boardToken: String, val name: String,
    val monitorType: String, val amountChannel: Int, val location: String, val countTime: Long,
    var ads: List<Int>, val sound: Int, val config: JsonObject
)

class FileEntry(val fileId: Int, val fileType: String, val path: String, val formatSound: String?)

private class Data(val languages: List<JsonObject>, val files: List<FileEntry>, val config: JsonObject, val accounts: List<Account>)

class BoardService(private val dataDir: File = File("stubs/backend/data")) {
    private val gson = Gson()
    private val data = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        .fromJson(File(dataDir, "boards.json").readText(), Data::class.java)
    val accounts: List<Account> = data.accounts
    private val files = data.files.associateBy { it.fileId }
    private val staff = ConcurrentHashMap<String, Account>()
    private val queues = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private val sockets = ConcurrentHashMap<String, MutableList<WebSocket>>()
    private val fileSockets = ConcurrentHashMap<String, MutableList<WebSocket>>()
    private val open = CopyOnWriteArraySet<WebSocket>()
    private val zips = ConcurrentHashMap<Int, ByteArray>()
    private val docPath = BaseUrl.DOC.toHttpUrl().encodedPath
    private val langDir = docPath.substringBeforeLast('/') + "/"
    private val server = MockWebServer().apply { dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = handle(request)
    } }
    val port get() = server.port
    private val base get() = "http://127.0.0.1:$port"

    fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    /** Closes the app's sockets first: the server's shutdown waits for them, 5 s at most. */
    fun shutdown() {
        open.forEach { it.close(1001, null) }
        try {
            server.shutdown()
        } catch (e: java.io.IOException) {
            // a socket the app still holds: the server is closed, its thread ends with the app
        }
    }

    /** Sends every request for a *.example host to this server, keeping path and query. */
    fun client(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val r = chain.request()
        chain.proceed(if (!r.url.host.endsWith(".example")) r else
            r.newBuilder().url(r.url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build())
    }.build()

    fun koinModule(): Module = module(override = true) { single { client() } }

    /** Calls queueNo at counterNo on a board, then pushes callqueue and currentq to its board sockets. */
    fun call(boardToken: String, queueNo: String, counterNo: String) {
        val account = accounts.first { it.boardToken == boardToken }
        val sound = files.getValue(account.sound)
        val q = JsonObject().apply {
            addProperty("queue_code", queueNo); addProperty("queue_no", queueNo); addProperty("counter_no", counterNo)
            addProperty("sound_folder", File(sound.path).name); addProperty("format_sound", sound.formatSound)
            addProperty("board_token", boardToken)
        }
        val list = queues.getOrPut(boardToken) { mutableListOf() }
        synchronized(list) {
            list.removeAll { it["counter_no"].asString == counterNo || it["queue_code"].asString == queueNo }
            list.add(0, q)
        }
        val called = gson.toJson(q.deepCopy().apply { addProperty("event_command", "callqueue") })
        sockets[boardToken].orEmpty().forEach { it.send(called); it.send(currentQueue(boardToken)) }
    }

    /** Turns a board's full-screen ads on or off and pushes adsfullscreen to its board sockets. */
    fun fullScreen(boardToken: String, on: Boolean) {
        val account = accounts.first { it.boardToken == boardToken }
        account.config.addProperty("is_full_screen", on)
        sockets[boardToken].orEmpty().forEach { it.send(fullScreenMessage(account)) }
    }

    /** Sets a board's ads and pushes reqadsbanner to its file sockets. */
    fun setAds(boardToken: String, ids: List<Int>) {
        accounts.first { it.boardToken == boardToken }.ads = ids
        val reload = gson.toJson(JsonObject().apply { addProperty("event_command", "reqadsbanner") })
        fileSockets[boardToken].orEmpty().forEach { it.send(reload) }
    }

    /** Pushes getadsfiles (or getsoundfiles for a sound) naming one file to a board's file sockets. */
    fun pushFile(boardToken: String, fileId: Int) {
        val f = files.getValue(fileId)
        val message = masterFiles(f).apply { addProperty("event_command", if (f.fileType == "sound") "getsoundfiles" else "getadsfiles") }
        fileSockets[boardToken].orEmpty().forEach { it.send(gson.toJson(message).replace("{base}", base)) }
    }

    /** Forgets every staff token, as a restarted back end does, and closes the board sockets. */
    fun expireSessions() {
        staff.clear()
        sockets.values.forEach { list -> list.forEach { it.close(1001, "expired") } }
    }

    private fun fullScreenMessage(account: Account) = gson.toJson(JsonObject().apply {
        addProperty("command", "adsfullscreen")
        addProperty("is_full_screen", (account.config["is_full_screen"] ?: data.config["is_full_screen"]).asBoolean)
        addProperty("count_time", account.countTime)
    })

    private fun currentQueue(boardToken: String): String {
        val list = queues[boardToken].orEmpty()
        return gson.toJson(JsonObject().apply {
            addProperty("event_command", "currentq")
            add("lstCurrentQ", gson.toJsonTree(synchronized(list) { list.toList() }))
        })
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.endsWith("WS/params")) {
            val account = url.queryParameter("staff_token")?.let { staff[it] }
                ?.takeIf { it.boardToken == url.queryParameter("board_token") }
            // Handshakes take a moment, as over a network: Scarlet 0.1.12 connects before it listens, so
            // an instant one can lose OnConnectionOpened.
            return MockResponse().withWebSocketUpgrade(Connection(account, path.contains("DownloadFiles")))
                .setHeadersDelay(100, TimeUnit.MILLISECONDS)
        }
        return when {
            path == "/CS_BoardMonitor/Authen/reqLogin" -> login(gson.fromJson(request.body.readUtf8(), JsonObject::class.java))
            path.startsWith("/CS_BoardMonitor/Signage/") -> {
                val account = request.getHeader("X-QueQCounterService-StaffToken")?.let { staff[it] }
                    ?: return json(result("9002", "Invalid staff token"), 401)
                // These answers take a moment too: a board asks for its config before it opens the loading
                // dialog, and an answer handled at once would come before the dialog, which then stays.
                when (path.substringAfterLast('/')) {
                    "reqMonitorDetail" -> monitorDetail(account, request.body.readUtf8())
                    "ReqAdsBanner" -> fileList(account.ads)
                    "ReqSound" -> fileList(listOf(account.sound))
                    "ReqFileDownload" -> fileDownload(account, gson.fromJson(request.body.readUtf8(), JsonObject::class.java)["file_id"].asInt)
                    else -> MockResponse().setResponseCode(404)
                }.setHeadersDelay(50, TimeUnit.MILLISECONDS)
            }
            path == docPath -> json(JsonObject().apply {
                add("lang", gson.toJsonTree(data.languages.map { l ->
                    val code = l["language_code"].asString
                    l.deepCopy().apply {
                        addProperty("link", BaseUrl.DOC.substringBeforeLast('/') + "/$code.json")
                        addProperty("version", gson.fromJson(File(dataDir, "lang/$code.json").readText(), JsonObject::class.java)["version_name"].asString)
                    }
                }))
            })
            path.startsWith(langDir) -> serve(File(dataDir, "lang/" + path.removePrefix(langDir)), "application/json; charset=utf-8")
            path.startsWith("/files/zip/") -> files[path.split('/')[3].toIntOrNull()]
                ?.let { MockResponse().setHeader("Content-Type", "application/zip").setBody(Buffer().write(zip(it))) }
                ?: MockResponse().setResponseCode(404)
            path.startsWith("/files/") -> serve(File(dataDir, path.removePrefix("/")), "application/octet-stream")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(body: JsonObject): MockResponse {
        fun field(name: String) = body[name]?.takeUnless { it.isJsonNull }?.asString
        val account = accounts.firstOrNull { it.loginName == field("login_name") }
        val wrong = when {
            account == null -> "login_name"
            account.password != field("password") -> "password"
            account.boardToken != field("board_token") -> "board_token"
            else -> null
        }
        if (wrong != null) return json(result("9001", "Incorrect $wrong").apply { addProperty("incorrect_field", wrong) })
        val token = UUID.randomUUID().toString()
        staff[token] = account!!
        return json(result("0000", "Success").apply {
            addProperty("token", token); addProperty("name", account.name); addProperty("location", account.location)
            addProperty("monitor_type", account.monitorType); addProperty("amount_channel", account.amountChannel)
        })
    }

    private fun monitorDetail(account: Account, body: String): MockResponse {
        val lang = gson.fromJson(body, JsonObject::class.java)?.get("language_code")?.takeUnless { it.isJsonNull }?.asString ?: "en"
        val detail = data.config.deepCopy()
        account.config.entrySet().forEach { (k, v) -> detail.add(k, v) }
        // A text given per language ({"en": .., "th": ..}) is served in the asked one, else English.
        detail.entrySet().filter { it.value.isJsonObject }.forEach { (k, v) ->
            detail.add(k, v.asJsonObject[lang] ?: v.asJsonObject["en"])
        }
        detail.addProperty("location", account.location)
        return json(result("0000", "Success").apply { add("detail", detail) })
    }

    // Banners are shown by URL (Glide); ads and sounds are found by file name after their zip is extracted.
    private fun fileList(ids: List<Int>) = json(result("0000", "Success").apply {
        add("lstFile", gson.toJsonTree(ids.mapIndexed { i, id ->
            val f = files.getValue(id)
            mapOf("file_id" to id, "file_type" to f.fileType, "order_no" to i + 1,
                "file_source" to if (f.fileType == "banner") "{base}/files/${f.path}" else File(f.path).name)
        }))
    })

    private fun fileDownload(account: Account, id: Int): MockResponse {
        val f = files[id]?.takeIf { id in account.ads || id == account.sound } ?: return MockResponse().setResponseCode(404)
        return json(masterFiles(f))
    }

    private fun masterFiles(f: FileEntry): JsonObject {
        val id = f.fileId
        val name = File(f.path).nameWithoutExtension + ".zip"
        val sha = MessageDigest.getInstance("SHA-256").digest(zip(f)).joinToString("") { "%02x".format(it) }
        val zipFile = mapOf("zip_id" to id, "zip_no" to 1, "zip_name" to name, "zip_url" to "{base}/files/zip/$id/$name", "zip_checksum" to sha)
        return result("0000", "Success").apply {
            add("lstMasterFile", gson.toJsonTree(listOf(mapOf("file_id" to id, "file_name" to name, "file_checksum" to sha,
                "order_no" to 1, "status" to true, "file_total" to 1, "lstZipFile" to listOf(zipFile)))))
        }
    }

    /** A file zips to its name; a folder (a sound pack) to its own name as the top folder, as SoundManager reads it. */
    private fun zip(f: FileEntry) = zips.computeIfAbsent(f.fileId) {
        val root = File(dataDir, "files/${f.path}")
        ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
                    z.putNextEntry(ZipEntry(it.relativeTo(root.parentFile).invariantSeparatorsPath))
                    z.write(it.readBytes())
                    z.closeEntry()
                }
            }
        }.toByteArray()
    }

    private fun serve(file: File, type: String) =
        if (file.isFile && file.canonicalPath.startsWith(dataDir.canonicalPath + File.separator))
            MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
        else MockResponse().setResponseCode(404)

    private fun result(code: String, message: String) =
        JsonObject().apply { addProperty("return_code", code); addProperty("return_message", message) }

    private fun json(o: JsonObject, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(o).replace("{base}", base))

    /** The board socket (PING, checkfullscreen) or the file socket (PING, CHECKFILE) of one connection. */
    private inner class Connection(val account: Account?, val isFile: Boolean) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            open.add(webSocket)
            if (isFile) {
                account?.let { fileSockets.getOrPut(it.boardToken) { CopyOnWriteArrayList() }.add(webSocket) }
                return
            }
            if (account == null) {
                webSocket.send("invalidstaff")
                return
            }
            sockets.getOrPut(account.boardToken) { CopyOnWriteArrayList() }.add(webSocket)
            webSocket.send(currentQueue(account.boardToken))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val account = account ?: return
            when {
                isFile && text.startsWith("CHECKFILE|") -> {
                    val ids = text.substringAfter('[').substringBefore(']').split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    if (ids.toSet() != account.ads.map { it.toString() }.toSet())
                        webSocket.send(gson.toJson(JsonObject().apply { addProperty("event_command", "reqadsbanner") }))
                }
                text == "PING" -> webSocket.send("PONG")
                isFile -> Unit
                text == "checkfullscreen" -> webSocket.send(fullScreenMessage(account))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) {
            open.remove(webSocket)
            account?.let { (if (isFile) fileSockets else sockets)[it.boardToken]?.remove(webSocket) }
        }
    }
}
