/*
 * Answers the SDK's HTTP calls from one in-memory store guarded by a single lock. Publishes and
 * presence changes append timetoken-stamped messages to one shared queue and wake any waiting
 * subscribes, which return what is newer than their timetoken on their channels. A sweep each
 * second emits timeout events for members whose heartbeat expiry has passed.
 */
package com.fenroro.stubs.pubnub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Stand-in for the PubNub network: the REST calls the PubNub Java SDK (pubnub-gson 4.31) makes, served
 * in memory on loopback for one key set. Subscribe long-polls with timetokens, publish, time, presence
 * (join/leave/timeout/state-change events on "<channel>-pnpres", heartbeat, leave, state, here-now) and
 * push channel registrations per device. Point the SDK at it with origin "localhost:<port>", secure off.
 */
class PubNubServer private constructor(port: Int, private val pollMillis: Long) {
    private class Msg(val tt: Long, val channel: String, val payload: JsonElement, val publisher: String?, val meta: JsonElement?)

    private val gson = Gson()
    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val messages = ArrayDeque<Msg>()
    private var lastTt = 0L
    private var stopped = false
    private val present = HashMap<String, HashMap<String, Long>>() // channel -> uuid -> expiry (ms)
    private val states = HashMap<String, HashMap<String, JsonElement>>() // channel -> uuid -> state
    private val pushes = HashMap<String, LinkedHashSet<String>>() // "type:token" -> channels
    private val pool = Executors.newCachedThreadPool()
    private val sweeper = Executors.newSingleThreadScheduledExecutor()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port

    init {
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        sweeper.scheduleWithFixedDelay({
            lock.withLock {
                val now = System.currentTimeMillis()
                present.forEach { (ch, m) -> m.filterValues { it < now }.keys.forEach { gone(ch, it, "timeout") } }
            }
        }, 1, 1, TimeUnit.SECONDS)
    }

    fun stop() {
        lock.withLock { stopped = true; arrived.signalAll() }
        http.stop(0)
        sweeper.shutdownNow()
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        var code = 200
        val out = try {
            // Publish and subscribe keys in the path are never checked, and every key shares the
            // same channels, presence and push data, unlike PubNub, which keeps each subscribe
            // key's data apart.
            val seg = ex.requestURI.rawPath.trim('/').split('/').map(::decode)
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val uuid = q["uuid"] ?: ""
            val chs = { i: Int -> seg[i].split(',').filter { it.isNotEmpty() } }
            lock.withLock {
                when {
                    seg[0] == "time" -> listOf(stamp())
                    seg[0] == "publish" -> {
                        val body = seg.getOrNull(6) ?: ex.requestBody.readBytes().decodeToString()
                        val t = add(seg[4], JsonParser.parseString(body), uuid, q["meta"]?.let(JsonParser::parseString))
                        listOf(1, "Sent", t.toString())
                    }
                    seg.getOrNull(1) == "subscribe" -> subscribe(chs(3), uuid, q)
                    seg.getOrNull(1) == "push" -> push("${q["type"]}:${seg[5]}", seg.getOrNull(6), q)
                    seg.getOrNull(2) == "sub_key" -> hereNow(chs(5), q)
                    seg.getOrNull(1) == "presence" && seg.size == 7 -> {
                        if (seg[6] == "leave") chs(5).forEach { gone(it, uuid, "leave") } else heartbeat(chs(5), uuid, q)
                        ok("action" to seg[6])
                    }
                    seg.getOrNull(1) == "presence" && seg.size == 9 -> {
                        val state = JsonParser.parseString(q["state"] ?: "{}")
                        chs(5).forEach { setState(it, seg[7], state) }
                        ok("payload" to state)
                    }
                    seg.getOrNull(1) == "presence" && seg.size == 8 -> {
                        val got = chs(5).associateWith { states[it]?.get(seg[7]) ?: JsonObject() }
                        ok("uuid" to seg[7], "payload" to if (got.size == 1) got.values.first() else mapOf("channels" to got))
                    }
                    else -> { code = 404; mapOf("status" to 404, "error" to true, "message" to "Not Found") }
                }
            }
        } catch (e: Exception) {
            code = 400
            mapOf("status" to 400, "error" to true, "message" to e.toString())
        }
        try {
            val bytes = gson.toJson(out).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (_: Exception) {
            // the client went away (a cancelled long-poll)
        } finally {
            ex.close()
        }
    }

    /** Timetokens are 1/10 µs since the epoch and strictly increase. */
    private fun stamp(): Long {
        lastTt = maxOf(lastTt + 1, System.currentTimeMillis() * 10000)
        return lastTt
    }

    private fun add(channel: String, payload: JsonElement, publisher: String?, meta: JsonElement?): Long {
        val t = stamp()
        messages.addLast(Msg(t, channel, payload, publisher, meta))
        if (messages.size > 1000) messages.removeFirst()
        arrived.signalAll()
        return t
    }

    /** tt=0 is the handshake: it answers at once with a timetoken before this client's join events. */
    private fun subscribe(chs: List<String>, uuid: String, q: Map<String, String>): Any {
        val tt = q["tt"]?.toLongOrNull() ?: 0L
        val handshake = if (tt == 0L) stamp() else 0L
        q["state"]?.let { JsonParser.parseString(it).asJsonObject.entrySet().forEach { (ch, s) -> setState(ch, uuid, s) } }
        heartbeat(chs, uuid, q)
        var found: List<Msg> = emptyList()
        var left = pollMillis * 1_000_000
        while (tt != 0L && !stopped && left > 0) {
            // Only channels named in the path are matched; the channel-group and filter-expr query
            // parameters are ignored, unlike PubNub, which also delivers the groups' channels and
            // filters messages by their meta.
            found = messages.filter { it.tt > tt && it.channel in chs }.take(100)
            if (found.isNotEmpty()) break
            left = arrived.awaitNanos(left)
        }
        val t = if (tt == 0L) handshake else if (found.size == 100) found.last().tt else maxOf(tt, lastTt)
        return mapOf("t" to mapOf("t" to t.toString(), "r" to 1), "m" to found.map {
            mapOf("a" to "1", "f" to 0, "i" to it.publisher, "p" to mapOf("t" to it.tt.toString(), "r" to 1),
                "c" to it.channel, "d" to it.payload, "u" to it.meta)
        })
    }

    private fun heartbeat(chs: List<String>, uuid: String, q: Map<String, String>) {
        val expiry = System.currentTimeMillis() + (q["heartbeat"]?.toLongOrNull() ?: 300) * 1000
        chs.filterNot { it.endsWith(PRES) }.forEach {
            if (present.getOrPut(it) { HashMap() }.put(uuid, expiry) == null) event(it, "join", uuid, null)
        }
    }

    private fun gone(ch: String, uuid: String, action: String) {
        if (present[ch]?.remove(uuid) == null) return
        states[ch]?.remove(uuid)
        event(ch, action, uuid, null)
    }

    private fun setState(ch: String, uuid: String, state: JsonElement) {
        if (states.getOrPut(ch) { HashMap() }.put(uuid, state) != state) event(ch, "state-change", uuid, state)
    }

    private fun event(ch: String, action: String, uuid: String, data: JsonElement?) {
        val e = JsonObject()
        e.addProperty("action", action)
        e.addProperty("uuid", uuid)
        e.addProperty("occupancy", present[ch]?.size ?: 0)
        e.addProperty("timestamp", System.currentTimeMillis() / 1000)
        data?.let { e.add("data", it) }
        add(ch + PRES, e, null, null)
    }

    private fun hereNow(chs: List<String>, q: Map<String, String>): Any {
        val data = chs.associateWith { ch ->
            val ids = present[ch]?.keys.orEmpty().sorted()
            mapOf("occupancy" to ids.size, "uuids" to when {
                q["disable_uuids"] == "1" -> null
                q["state"] == "1" -> ids.map { mapOf("uuid" to it, "state" to states[ch]?.get(it)) }
                else -> ids
            })
        }
        if (chs.size == 1) return ok(*data.values.first().toList().toTypedArray())
        return ok("payload" to mapOf("channels" to data, "total_channels" to chs.size,
            "total_occupancy" to data.values.sumOf { it["occupancy"] as Int }))
    }

    /** add/remove/list channels of one device ("type:token"), or remove the device ("remove" path). */
    private fun push(device: String, removeAll: String?, q: Map<String, String>): Any {
        if (removeAll == "remove") {
            pushes.remove(device)
            return listOf(1, "Removed Device")
        }
        val set = pushes.getOrPut(device) { LinkedHashSet() }
        q["add"]?.let { set.addAll(it.split(',')) } ?: q["remove"]?.let { set.removeAll(it.split(',').toSet()) } ?: return set.toList()
        return listOf(1, "Modified Channels")
    }

    private fun ok(vararg extra: Pair<String, Any?>) = mapOf("status" to 200, "message" to "OK", "service" to "Presence", *extra)

    companion object {
        private const val PRES = "-pnpres"

        private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        /** Serves on loopback [port] (0 picks a free one; see [port]); a subscribe waits at most [pollSeconds]. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int, pollSeconds: Long = 280): PubNubServer = PubNubServer(port, pollSeconds * 1000)
    }
}
