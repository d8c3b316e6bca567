package com.elmevex.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Stand-in for the patrol backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that holds real state. Patrols are seeded from JSON; what the app sends is stored and shows in
 * GET /v1/mobile/patrols/{id}. Every response carries x-server-time, every request is logged
 * with its body, and API calls need the current Bearer token (401 otherwise).
 */
class PatrolBackend(
    @Volatile var accessToken: String = "access-1",
    @Volatile var refreshToken: String = "refresh-1"
) {
    /** One request as the server saw it. */
    data class Call(val method: String, val path: String, val body: String)

    // Nulls are sent as stored, as a real server does.
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val patrols = LinkedHashMap<String, JsonObject>()
    private val alerts = JsonArray()
    private val devices = JsonObject()
    private val uploads = HashMap<String, ByteArray>()
    private val files = HashMap<String, JsonObject>()
    private val idempotencyKeys = HashSet<String>()
    private val forced = ArrayList<Pair<Regex, Int>>()
    private var tokenNumber = 1

    val calls = CopyOnWriteArrayList<Call>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start(): PatrolBackend = apply { server.start() }

    fun stop() = server.stop(0)

    /** Seeds the patrols of a JSON array file (or one patrol object). */
    fun seed(file: File): PatrolBackend = seed(file.readText())

    @Synchronized
    fun seed(json: String): PatrolBackend = apply {
        val parsed = JsonParser.parseString(json)
        val list = if (parsed.isJsonArray) parsed.asJsonArray.map { it.asJsonObject } else listOf(parsed.asJsonObject)
        list.forEach { patrols[it.get("id").asString] = it.deepCopy() }
    }

    @Synchronized
    fun patrol(id: String): JsonObject? = patrols[id]?.deepCopy()

    @Synchronized
    fun alerts(): JsonArray = alerts.deepCopy()

    @Synchronized
    fun device(number: String): JsonObject? = devices.getAsJsonObject(number)?.deepCopy()

    /** The next [times] requests whose path matches answer [status] (a server fault). */
    @Synchronized
    fun failNext(pathPattern: String, status: Int, times: Int = 1) {
        repeat(times) { forced.add(Regex(pathPattern) to status) }
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val text = if (path.startsWith("/upload/")) "<${body.size} bytes>" else String(body)
        println("backend: $method $path $text")
        calls.add(Call(method, path, text))
        val (status, answer) = synchronized(this) { route(exchange, method, path, body) }
        val bytes = answer?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("x-server-time", System.currentTimeMillis().toString())
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, method: String, path: String, body: ByteArray): Pair<Int, JsonElement?> {
        forced.firstOrNull { it.first.containsMatchIn(path) }?.let {
            forced.remove(it)
            return it.second to error("ForcedFailure")
        }
        val json = runCatching { JsonParser.parseString(String(body)) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: JsonObject()
        val parts = path.trim('/').split('/')

        // Calls that carry no Bearer token: health, refresh, the presigned upload, the device report.
        when {
            method == "GET" && path == "/v1/health" -> return 200 to obj("status" to "ok")
            method == "POST" && path == "/v1/mobile/auth/refresh" -> {
                if (json.get("refreshToken")?.asString != refreshToken) return 401 to error("InvalidRefreshTokenException")
                tokenNumber++
                accessToken = "access-$tokenNumber"
                refreshToken = "refresh-$tokenNumber"
                return 200 to obj("accessToken" to accessToken, "refreshToken" to refreshToken)
            }
            method == "PUT" && parts.size == 2 && parts[0] == "upload" -> {
                uploads[parts[1]] = body
                return 200 to null
            }
            method == "PATCH" && parts.size == 5 && parts[2] == "devices" && parts[4] == "location" -> {
                devices.add(parts[3], json)
                return 200 to json
            }
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken") return 401 to error("UnauthorizedException")

        // A repeated operation is answered without being applied twice.
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
        if (key != null && method == "POST" && !idempotencyKeys.add(key)) return 200 to obj("duplicate" to true)

        return when {
            method == "POST" && path == "/v1/mobile/alerts" -> {
                alerts.add(json)
                201 to obj("id" to UUID.randomUUID().toString())
            }
            method == "POST" && path == "/v1/mobile/gpsTracking/track" -> {
                val patrol = patrols[json.get("patrolId")?.asString] ?: return 404 to error("PatrolNotFoundException")
                val track = patrol.getAsJsonArray("track") ?: JsonArray().also { patrol.add("track", it) }
                json.getAsJsonArray("points")?.forEach { track.add(it) }
                201 to obj("count" to (json.getAsJsonArray("points")?.size() ?: 0))
            }
            method == "POST" && path == "/v1/mobile/files/presign" -> {
                val uploadKey = UUID.randomUUID().toString()
                200 to obj("uploadUrl" to "$baseUrl/upload/$uploadKey", "key" to uploadKey)
            }
            method == "POST" && path == "/v1/mobile/files" -> {
                val uploadKey = json.get("key")?.asString
                val bytes = uploads[uploadKey] ?: return 400 to error("UploadNotFoundException")
                val id = UUID.randomUUID().toString()
                files[id] = obj("id" to id, "status" to "PROCESSED", "url" to "$baseUrl/upload/$uploadKey", "size" to bytes.size)
                201 to obj("id" to id)
            }
            method == "GET" && parts.size == 4 && parts[2] == "files" ->
                files[parts[3]]?.let { 200 to it } ?: (404 to error("FileNotFoundException"))
            parts.size >= 4 && parts[2] == "patrols" -> patrolRoute(method, parts, json)
            else -> 404 to error("RouteNotFoundException")
        }
    }

    private fun patrolRoute(method: String, parts: List<String>, json: JsonObject): Pair<Int, JsonElement?> {
        val patrol = patrols[parts[3]] ?: return 404 to error("PatrolNotFoundException")
        if (method == "GET" && parts.size == 4) return 200 to patrol
        if (method != "POST" || parts.size != 5) return 404 to error("RouteNotFoundException")
        when (patrol.get("status")?.asString) {
            "FINISHED" -> return 400 to error("PatrolAlreadyFinishedException")
            "CANCELLED" -> return 400 to error("PatrolAlreadyCancelledException")
        }
        val section = parts[4]
        if (section == "visit") {
            val visitId = json.get("checkpointVisitId")?.asString
            val visit = patrol.getAsJsonArray("visits")?.map { it.asJsonObject }?.firstOrNull { it.get("id")?.asString == visitId }
                ?: return 404 to error("CheckpointVisitNotFoundException")
            json.get("startedAt")?.let { visit.add("startedAt", it) }
            json.get("endedAt")?.let { visit.add("endedAt", it) }
            return 200 to visit
        }
        if (section == "files" && files[json.get("fileId")?.asString] == null) return 404 to error("FileNotFoundException")
        if (section !in setOf("comments", "issues", "works", "sensors", "files")) return 404 to error("RouteNotFoundException")
        val list = patrol.getAsJsonArray(section) ?: JsonArray().also { patrol.add(section, it) }
        val stored = json.deepCopy().apply { addProperty("id", UUID.randomUUID().toString()) }
        list.add(stored)
        return 201 to stored
    }

    private fun error(code: String) = obj("errorCode" to code)

    private fun obj(vararg pairs: Pair<String, Any>) = gson.toJsonTree(mapOf(*pairs)).asJsonObject
}
