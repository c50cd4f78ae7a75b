// Stand-in for the tracker back end (/api/), its push server (/push/) and the terms server (/tcpp/): state in memory.
package com.weldalia.standin

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64

class Account(var password: String = "", var phone: String = "", val trackers: MutableList<String> = mutableListOf(), var passwordReset: Boolean = false)
class Tracker(var owner: String = "", var nickname: String = "", var phone: String = "", var mode: String = "",
              val settings: MutableMap<String, String> = linkedMapOf(), val commands: MutableList<String> = mutableListOf(), var rttUntil: Long = 0)
class Point(val day: Long = 0, val at: String = "", val lat: Double = 0.0, val lng: Double = 0.0, val type: String = "GPS", val accuracy: String = "10") {
    val takenat get() = "${LocalDate.now().plusDays(day)} $at"
}
class Event(val day: Long = 0, val at: String = "", val event: String = "")
class Device(var online: String = "1", var battery: String = "100", val positions: List<Point> = listOf(), val events: List<Event> = listOf(),
             val steps: Map<String, Map<String, Int>> = mapOf())
class Terms(val version: Int = 1, val tc: String = "", val pp: String = "")
class Registration(val registerId: String, val permissions: String, val userData: String, val trackers: MutableSet<String>)
class Seed(val accounts: MutableMap<String, Account> = linkedMapOf(), val trackers: MutableMap<String, Tracker> = linkedMapOf(),
           val devices: MutableMap<String, Device> = linkedMapOf(), val terms: MutableMap<String, Terms> = linkedMapOf(),
           val agreements: MutableMap<String, Int> = linkedMapOf())

class Fail(val code: Int, msg: String) : Exception(msg)

class StandInServer {
    private val gson = Gson()
    private val seed = gson.fromJson(File("stubs/server/seed.json").readText(), Seed::class.java)
    val accounts = seed.accounts
    val trackers = seed.trackers
    val devices = seed.devices
    val terms = seed.terms
    /** "slug|username" -> version agreed to */
    val agreements = seed.agreements
    val pushRegistrations = linkedMapOf<String, Registration>()
    private var server: HttpServer? = null
    val baseUrl get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(port: Int = 0): StandInServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { handle(it) }; start() }
        return this
    }

    fun stop() = server?.stop(0)

    fun pointAppHere() {
        System.setProperty("mykispot.api.url", baseUrl + "api/")
        System.setProperty("mykispot.push.url", baseUrl + "push/")
        System.setProperty("tcpp.url", baseUrl + "tcpp/")
    }

    fun device(id: String) = devices.getOrPut(id) { Device() }

    private fun fail(code: Int, err: String): Nothing = throw Fail(code, err)
    private fun ok(data: Any? = null) = if (data == null) mapOf("isok" to true) else mapOf("isok" to true, "data" to data)
    private fun date(offset: String) = LocalDate.now().plusDays(offset.toLong()).toString()

    private fun handle(ex: HttpExchange) {
        val (code, res) = try {
            val p = form(ex.requestURI.rawQuery) + body(ex)
            val path = ex.requestURI.path
            200 to when {
                path.startsWith("/api/") -> api(ex, path.removePrefix("/api/"), p)
                path.startsWith("/push/") -> push(path.removePrefix("/push/"), p)
                path.startsWith("/tcpp/") -> tcpp(ex.requestMethod, path.removePrefix("/tcpp/"), p)
                else -> fail(404, "no such path")
            }
        } catch (e: Exception) {
            ((e as? Fail)?.code ?: 400) to mapOf("isok" to false, "err" to (e.message ?: e.toString()))
        }
        val bytes = gson.toJson(res).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun form(s: String?) = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun body(ex: HttpExchange): Map<String, String> {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return mapOf()
        if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("json"))
            return JsonParser.parseString(text).asJsonObject.entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
        return form(text)
    }

    private fun auth(ex: HttpExchange): String {
        val (user, pw) = try {
            String(Base64.getDecoder().decode(ex.requestHeaders.getFirst("Authorization").removePrefix("Basic ").trim())).split(":", limit = 2)
        } catch (e: Exception) { listOf("", "") }
        if (accounts[user]?.password != pw) fail(401, "unauthorized")
        return user
    }

    private fun addTracker(user: String, p: Map<String, String>, usedErr: String) {
        val id = p["watchId"] ?: fail(400, "no watchId")
        if (id in trackers) fail(400, usedErr)
        trackers[id] = Tracker(user, p["watchName"] ?: "", p["watchPhone"] ?: "")
        accounts[user]!!.trackers += id
    }

    private fun api(ex: HttpExchange, path: String, p: Map<String, String>): Any {
        if (path == "user") {
            val user = p["username"] ?: fail(400, "no username")
            if (user in accounts) fail(400, "username already used")
            if (p["watchId"] in trackers) fail(400, "this watchId is used, no watchOwner provided")
            accounts[user] = Account(p["password"] ?: "", p["userPhone"] ?: "")
            addTracker(user, p, "watch id already used")
            return ok()
        }
        if (path == "reset/password") {
            val a = accounts[p["username"]]
            if (a == null || (p["watchId"] != null && p["watchId"] !in a.trackers)) fail(400, "no such user or watch")
            a.passwordReset = true
            return ok()
        }
        val user = auth(ex)
        val acc = accounts[user]!!
        when (path) {
            "user/login" -> return ok(mapOf("username" to user, "phone" to acc.phone))
            "user/edit" -> { p["password"]?.let { acc.password = it }; p["userPhone"]?.let { acc.phone = it }; return ok() }
            "user/delete" -> { acc.trackers.forEach { trackers.remove(it) }; accounts.remove(user); return ok() }
            "watch" -> if (ex.requestMethod == "POST") { addTracker(user, p, "watch id already used"); return ok() }
                       else return ok(mapOf("allw" to acc.trackers.map { mapOf("id" to it, "nickname" to trackers[it]!!.nickname) }))
        }
        val id = (if (path == "watch/edit") p["watchId"] else p["id"]) ?: fail(400, "no id")
        val t = trackers[id]?.takeIf { it.owner == user } ?: fail(404, "no such watch")
        val d = device(id)
        when (path) {
            "watch/edit" -> { p["watchName"]?.let { t.nickname = it }; p["watchPhone"]?.let { t.phone = it } }
            "watch/delete" -> { trackers.remove(id); acc.trackers.remove(id) }
            "watch/app-data" -> return ok(appData(t, d))
            "watch/history/position" -> return ok(mapOf("day" to d.positions.filter { it.takenat.startsWith(p["day"] + " ") }.sortedBy { it.takenat }.map { point(it) }))
            "watch/history/events" -> return ok(mapOf("events" to d.events.map { mapOf("event_name" to it.event, "timestamp" to "${date(it.day.toString())} ${it.at}") }.sortedByDescending { it["timestamp"] }))
            "watch/history/steps" -> return ok(p["day"]?.let { day -> d.steps.entries.firstOrNull { date(it.key) == day }?.value ?: mapOf() }
                ?: mapOf("days" to d.steps.map { mapOf("day" to date(it.key), "totalMoves" to it.value.values.sum()) }.sortedBy { it["day"] as String }))
            "watch/save-settings" -> t.settings[p["key"] ?: fail(400, "no key")] = p["val"] ?: ""
            else -> command(path.removePrefix("watch/"), p, t, d)
        }
        return ok()
    }

    private fun command(cmd: String, p: Map<String, String>, t: Tracker, d: Device) {
        if (cmd !in COMMANDS) fail(404, "no such path")
        if (d.online != "1") fail(400, "id not online")
        val s = t.settings
        when (cmd) {
            "callvolset" -> s["volume_call"] = p["volume"] ?: ""
            "ringvolset" -> s["volume_ring"] = p["volume"] ?: ""
            "ringtone" -> s["ringtone"] = p["ringtone"] ?: ""
            "profile" -> s["profile"] = p["profile"] ?: ""
            "led" -> s["led"] = p["status"] ?: ""
            "silencetime" -> s["silencetime"] = (1..4).joinToString(",") { p["period$it"] ?: "00:00-00:00" }
            "remind" -> s["remind"] = (1..3).joinToString(",") { p["alarm$it"] ?: "00:00-0-3-0000000" }
            "sos" -> s["sos_phone_${p["num"]}"] = p["phone"] ?: ""
            "whitelist" -> s["whitelist_${p["whitelist"]}"] = (1..5).joinToString(",") { p["phone$it"] ?: "" }
            "mode" -> t.mode = p["mode"] ?: ""
            "rtt" -> t.rttUntil = System.currentTimeMillis() + (p["duration"] ?: "0").toLong() * 60_000
            "poweroff" -> d.online = "0"
            "factory" -> s.clear()
        }
        t.commands += cmd + p.filterKeys { it != "id" }.map { " ${it.key}=${it.value}" }.joinToString("")
    }

    private fun point(it: Point) = mapOf("takenat" to it.takenat, "latitude" to it.lat.toString(), "longitude" to it.lng.toString(),
        "type" to it.type, "accuracy" to it.accuracy)

    private fun appData(t: Tracker, d: Device): Map<String, Any> {
        val current = linkedMapOf<String, Any>("battery" to d.battery,
            "RTT_secondsLeft" to maxOf(0, (t.rttUntil - System.currentTimeMillis()) / 1000).toString())
        d.positions.maxByOrNull { it.takenat }?.let { current["position"] = point(it); current["takenat"] = it.takenat }
        val settings = linkedMapOf("online" to d.online, "msisdn" to t.phone, "nickname" to t.nickname, "battery_save_mode" to "0")
        if (t.mode != "") settings["mode"] = t.mode
        return mapOf("current" to current, "settings" to settings + t.settings.filterKeys { it !in DEFAULTS },
            "commands" to DEFAULTS + t.settings.filterKeys { it in DEFAULTS })
    }

    private fun push(path: String, p: Map<String, String>): Any {
        val dev = p["device_id"] ?: fail(400, "no device_id")
        when (path) {
            "register" -> {
                val data = p["user_data"] ?: ""
                pushRegistrations[dev] = Registration(p["register_id"] ?: "", p["permissions"] ?: "", data,
                    accounts.filterKeys { data.contains(it) }.values.flatMap { it.trackers }.toMutableSet())
            }
            "unregister" -> pushRegistrations.remove(dev)
            "unregister_by_param" -> pushRegistrations[dev]?.trackers?.remove(p["value"])
            else -> fail(404, "no such path")
        }
        return ok()
    }

    private fun tcpp(method: String, path: String, p: Map<String, String>): Any {
        val slug = p["slug"] ?: fail(400, "no slug")
        val doc = terms[slug] ?: fail(404, "no such slug")
        val key = "$slug|${p["username"]}"
        return when {
            path == "documents" -> mapOf("isok" to true, "version" to doc.version, "tc" to doc.tc, "pp" to doc.pp)
            path == "agreement" && method == "POST" -> { agreements[key] = p["version"]!!.toDouble().toInt(); ok() }
            path == "agreement" -> mapOf("isok" to true, "agreed" to (agreements[key] == doc.version))
            else -> fail(404, "no such path")
        }
    }

    companion object {
        private val COMMANDS = setOf("call", "find", "callvolset", "ringtone", "ringvolset", "silencetime", "sos", "whitelist", "mode",
            "profile", "led", "remind", "poweroff", "reset", "factory", "rtt", "test/audio/1", "test/audio/2", "test/audio/3", "test/audio/4")
        /** commands object of app-data as a fresh device reports it (the app's own defaults) */
        private val DEFAULTS = mapOf("profile" to "2", "silencetime" to "00:00-00:00,00:00-00:00,00:00-00:00,00:00-00:00",
            "remind" to "00:00-0-3-0000000,00:00-0-3-0000000,00:00-0-3-0000000", "volume_ring" to "1", "volume_call" to "1",
            "ringtone" to "0", "led" to "1", "sos_phone_1" to "", "sos_phone_2" to "", "sos_phone_3" to "", "whitelist_1" to ",,,,",
            "whitelist_2" to ",,,,")

        @JvmStatic fun main(args: Array<String>) {
            val s = StandInServer().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Stand-in server at ${s.baseUrl}")
        }
    }
}
