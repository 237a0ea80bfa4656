/*
 * Stand-in for the clinic's API server, for tests and local runs: answers every path of
 * network/ApiService.kt under BuildConfig.API_BASE_URL, PubNubService's token and ice-servers under
 * BuildConfig.PUBNUB_SERVICE_URL, the DMC (UniCare) appointment lookup at metadata.unicare_url and
 * the CDN at metadata.cdn that serves the images and files the data names. The answers come from
 * api-seed.json and what the app sent (ClinicApi), held in memory per server instance.
 */
package com.fenroro.stubs.api

import com.fenroro.connect.BuildConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom

class ApiServer private constructor(port: Int) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port

    /** The clinic's data and what the app stored; lock on it to read while requests run. */
    val clinic = ClinicApi(
        JsonParser.parseReader(javaClass.getResourceAsStream("/api-seed.json")!!.reader()).asJsonObject,
        "http://localhost:$port/"
    )
    private val pubNubTokens = mutableSetOf<String>()

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith(API) -> json(ex) { clinic.answer(Req(ex), path.removePrefix(API)) }
                path.startsWith(PUBNUB) -> pubNub(ex, path.removePrefix(PUBNUB))
                path == "/dmc/appointments" -> json(ex) { clinic.dmcAppointments(Req(ex).query) }
                path.startsWith("/cdn/") -> file(ex, path.removePrefix("/cdn/"))
                else -> throw Fail(404, "Not found")
            }
        } catch (f: Fail) {
            send(ex, f.status, "application/json", GSON.toJson(f.body()).toByteArray())
        } catch (e: Exception) {
            // a client that went away mid-answer needs none
            if (ex.responseCode == -1) send(ex, 500, "application/json", GSON.toJson(Fail(500, "Server error: $e").body()).toByteArray())
        } finally {
            ex.close()
        }
    }

    /** Answers under the lock on the clinic, written out before tests may change it. */
    private fun json(ex: HttpExchange, answer: () -> Pair<Int, JsonElement>) {
        val (status, text) = synchronized(clinic) { answer().let { it.first to GSON.toJson(it.second) } }
        send(ex, status, "application/json; charset=utf-8", text.toByteArray())
    }

    /** Video-call service: a token, then TURN/STUN servers for that token, fresh credentials each time. */
    private fun pubNub(ex: HttpExchange, path: String) = synchronized(pubNubTokens) {
        when (path) {
            "token" -> send(ex, 200, "text/plain", randomHex(24).also { pubNubTokens += it }.toByteArray())
            "ice-servers" -> {
                val token = ex.requestHeaders.getFirst("Authorization")
                if (token !in pubNubTokens) throw Fail(401, "Invalid token")
                val expires = System.currentTimeMillis() / 1000 + 86400
                json(ex) { 200 to ClinicApi.obj("username" to "$expires:${token!!.take(8)}", "credential" to randomHex(16),
                    "urls" to listOf("turn:localhost:3478?transport=udp", "turn:localhost:3478?transport=tcp", "stun:localhost:3478")) }
            }
            else -> throw Fail(404, "Not found")
        }
    }

    /** CDN: files the app uploaded, else the seed's images on the classpath. */
    private fun file(ex: HttpExchange, path: String) {
        val stored = synchronized(clinic) { clinic.files[path] }
        val bytes = stored?.second ?: path.takeIf { it.startsWith("images/") && ".." !in it }
            ?.let { javaClass.getResourceAsStream("/$it")?.use { s -> s.readBytes() } } ?: throw Fail(404, "File not found")
        send(ex, 200, stored?.first ?: if (path.endsWith(".png")) "image/png" else "application/octet-stream", bytes)
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private val API = URI(BuildConfig.API_BASE_URL).path
        private val PUBNUB = URI(BuildConfig.PUBNUB_SERVICE_URL).path
        private val GSON = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
        private val RANDOM = SecureRandom()

        fun randomHex(bytes: Int) = ByteArray(bytes).also { RANDOM.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /** Starts on loopback at the port of BuildConfig.API_BASE_URL, or the given one (0: any free port). */
        fun start(port: Int = URI(BuildConfig.API_BASE_URL).port): ApiServer =
            ApiServer(port).apply { http.createContext("/", ::handle); http.start() }
    }
}

/** An error answer: {"message"} and, for rejected fields, {"errors": {field: [messages]}}. */
class Fail(val status: Int, message: String, private val errors: Map<String, List<String>>? = null) : Exception(message) {
    fun body() = ClinicApi.obj("message" to message).apply { if (errors != null) add("errors", ClinicApi.el(errors)) }
}

/** One request as the routes read it. */
class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val body: ByteArray = ex.requestBody.readBytes()
    val lang = ex.requestHeaders.getFirst("Accept-Language")?.take(2)?.lowercase() ?: "en"
    val deviceId: String? = ex.requestHeaders.getFirst("Device-Id")
    val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
    var ids: List<Int> = emptyList()
    var member: JsonObject? = null
    var status = 200

    fun json(): JsonObject = try {
        JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
    } catch (e: Exception) {
        throw Fail(422, "The given data was invalid.", mapOf("body" to listOf("The body must be a JSON object.")))
    }

    class Part(val fileName: String?, val type: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }

    /** The parts of a multipart/form-data body by name. */
    fun parts(): Map<String, Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw Fail(422, "The given data was invalid.", mapOf("body" to listOf("The body must be multipart/form-data.")))
        return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filterNot { it.startsWith("--") }
            .associate { chunk ->
                val head = chunk.substringBefore("\r\n\r\n").lines()
                fun header(name: String) = head.find { it.startsWith("$name:", true) }?.substringAfter(':')?.trim()
                fun param(key: String) = Regex("\\b$key=\"([^\"]*)\"").find(header("Content-Disposition").orEmpty())?.groupValues?.get(1)
                param("name").orEmpty() to Part(param("filename"), header("Content-Type"),
                    chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
}
