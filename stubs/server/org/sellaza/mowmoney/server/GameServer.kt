// Stand-in for the Mow Money game server, not the game itself: a small HTTP server on 127.0.0.1 that
// keeps players in memory and answers Api.kt's JSON calls, each answer computed from the request.
package org.sellaza.mowmoney.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

class GameError(val status: Int, message: String) : Exception(message)

/** A crew, mower, upgrade or skill; a skill that [needs] a layer is locked until a prestige there. */
private class Item(val id: String, val name: String, val cost: Double, val max: Int, val boost: Double, val needs: String? = null)

private val crewTypes = listOf(Item("kid", "Neighbour kid", 3.0, 99, 0.5), Item("team", "Lawn team", 20.0, 99, 3.0))
private val mowers = listOf(Item("push", "Push mower", 0.0, 1, 1.0), Item("riding", "Riding mower", 5.0, 1, 2.0), Item("robot", "Robot mower", 15.0, 1, 4.0))
private val upgradeTypes = listOf(Item("blades", "Sharp blades", 2.0, 2, 0.5), Item("fuel", "Premium fuel", 4.0, 1, 1.0))
private val skillTypes = listOf(Item("hustle", "Hustle", 1.0, 1, 1.0), Item("charm", "Charm", 1.0, 1, 1.0, needs = "city"))
private val places = mapOf("city" to listOf("Maple Falls", "Riverton", "Oak Harbor"), "country" to listOf("Freedonia", "Ruritania"), "planet" to listOf("Earth", "Mars"))
private val layers = listOf("city", "country", "planet")

private fun shown(v: Double) = "$" + String.format("%,.2f", v)
private fun money(v: Double) = JSONObject().put("value", v).put("display", shown(v))
private fun count(v: Int) = JSONObject().put("value", v).put("display", v.toString())

private class Player(val name: String, val password: String, var clock: Long) {
    var cash = 0.0
    var lifetime = 0.0
    var reported = 0.0
    var heat = 0
    var mowed = 0
    var skillPoints = 2
    var mower = 0
    val owned = mutableMapOf<String, Int>()
    val place = mutableMapOf("city" to 0, "country" to 0, "planet" to 0)
    /** Reputation, influence and terraform tokens, earned by prestige in city, country and planet. */
    val prestige = mutableMapOf("city" to 0, "country" to 0, "planet" to 0)

    fun level(id: String) = owned[id] ?: 0
    fun income() = crewTypes.sumOf { it.boost * level(it.id) }
    fun crewCost(c: Item) = c.cost * 1.5.pow(level(c.id))
    fun upgradeCost(u: Item) = u.cost * 2.0.pow(level(u.id))
    fun mowYield() = mowers[mower].boost * (upgradeTypes + skillTypes).fold(1.0) { m, u -> m * (1 + u.boost * level(u.id)) }
    fun locked(s: Item) = s.needs != null && prestige.getValue(s.needs) == 0
    fun earn(v: Double) { cash += v; lifetime += v }
    fun location(l: String) = places.getValue(l).let { it[place.getValue(l) % it.size] }
    fun where() = layers.joinToString(", ") { location(it) }

    /** What a prestige in layer needs: cash in a city, reputation in a country, influence on a planet. */
    fun need(layer: String) = if (layer == "city") 10.0 else 2.0
    fun has(layer: String) = if (layer == "city") cash else prestige.getValue(layers[layers.indexOf(layer) - 1]).toDouble()
    fun needText(layer: String) = if (layer == "city") money(need(layer)) else JSONObject().put("display", "${need(layer).toInt()} ${if (layer == "country") "reputation" else "influence"}")
}

class GameServer(private val now: () -> Long = System::currentTimeMillis) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val players = mutableMapOf<String, Player>()
    private val tokens = mutableMapOf<String, Player>()
    /** Every request's method and path, in order. */
    val requests = mutableListOf<String>()
    val base get() = "http://127.0.0.1:${http.address.port}"

    fun start() = apply {
        http.createContext("/") { ex -> synchronized(this) { answer(ex) } }
        http.start()
    }

    private fun answer(ex: HttpExchange) {
        requests += "${ex.requestMethod} ${ex.requestURI.path}"
        val (status, body) = try {
            200 to route(ex)
        } catch (e: GameError) {
            e.status to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val path = ex.requestURI.path
        if (path.startsWith("/v1/auth/")) return JSONObject().put("token", auth(path.removePrefix("/v1/auth/"), body))
        val p = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw GameError(401, "Sign in first.")
        val seconds = (now() - p.clock) / 1000
        p.earn(p.income() * seconds)
        p.clock += seconds * 1000
        return when (path) {
            "/v1/state" -> view(p)
            "/v1/summary" -> JSONObject().put("summary", "You earned ${shown(p.lifetime - p.reported)} since you last asked.").also { p.reported = p.lifetime }
            "/v1/stats" -> JSONObject().put("statsReport", "Lawns mowed: ${p.mowed}. Lifetime earned: ${shown(p.lifetime)}.")
            "/v1/leaderboard" -> JSONObject().put("rows", JSONArray(players.values.filter { it.lifetime > 0 }.sortedByDescending { it.lifetime }.mapIndexed { i, o ->
                JSONObject().put("rank", i + 1).put("name", o.name).put("lifetimeEarned", money(o.lifetime)).put("location", o.where())
            }))
            else -> {
                val events = mutableListOf<String>()
                val message = act(p, path.removePrefix("/v1/actions/"), body, events)
                view(p).put("result", JSONObject().put("message", message)).apply { if (events.isNotEmpty()) put("events", JSONArray(events)) }
            }
        }
    }

    private fun auth(kind: String, body: JSONObject): String {
        val name = body.optString("name")
        val password = body.optString("password")
        val p = when (kind) {
            "register" -> {
                if (name in players) throw GameError(409, "The name $name is taken.")
                if (name.length < 2 || password.length < 8) throw GameError(400, "Pick a name of 2 characters and a password of 8.")
                Player(name, password, now()).also { players[name] = it }
            }
            "login" -> players[name]?.takeIf { it.password == password } ?: throw GameError(401, "Wrong name or password.")
            else -> throw GameError(404, "No such call.")
        }
        return UUID.randomUUID().toString().also { tokens[it] = p }
    }

    private fun pay(p: Player, cost: Double) {
        if (p.cash < cost) throw GameError(409, "Not enough cash.")
        p.cash -= cost
    }

    private fun find(items: List<Item>, id: String) = items.find { it.id == id } ?: throw GameError(404, "Unknown id $id.")

    private fun act(p: Player, action: String, body: JSONObject, events: MutableList<String>): String = when (action) {
        "mow" -> {
            val n = body.optInt("count", 1).coerceAtLeast(1)
            val earned = n * p.mowYield()
            p.earn(earned)
            p.mowed += n
            val before = p.heat
            p.heat = (p.heat + 10 * n).coerceAtMost(100)
            if (before < 100 && p.heat == 100) events += "Heat is at 100: the neighbours called the city. Buy permits."
            "Mowed $n lawn${if (n > 1) "s" else ""} for ${shown(earned)}."
        }
        "buy-crew" -> {
            val c = find(crewTypes, body.optString("id"))
            var n = 0
            do {
                pay(p, p.crewCost(c))
                p.owned[c.id] = p.level(c.id) + 1
                n++
            } while (body.opt("count") == "max" && p.cash >= p.crewCost(c))
            "Hired $n ${c.name}."
        }
        "buy-upgrade" -> {
            val u = find(upgradeTypes, body.optString("id"))
            if (p.level(u.id) >= u.max) throw GameError(409, "${u.name} is at its top tier.")
            pay(p, p.upgradeCost(u))
            p.owned[u.id] = p.level(u.id) + 1
            "${u.name} is now tier ${p.level(u.id)}."
        }
        "buy-equipment" -> {
            val next = mowers.getOrNull(p.mower + 1) ?: throw GameError(409, "You own the best mower.")
            pay(p, next.cost)
            p.mower++
            "You bought a ${next.name}."
        }
        "buy-skill" -> {
            val s = find(skillTypes, body.optString("id"))
            if (p.locked(s)) throw GameError(409, "${s.name} is locked.")
            if (p.level(s.id) >= s.max) throw GameError(409, "${s.name} is maxed.")
            if (p.skillPoints < s.cost) throw GameError(409, "Not enough skill points.")
            p.skillPoints -= s.cost.toInt()
            p.owned[s.id] = p.level(s.id) + 1
            "${s.name} is now level ${p.level(s.id)}."
        }
        "permits" -> {
            pay(p, 2.0)
            p.heat = 0
            "Permits bought for $2.00. Heat cleared."
        }
        "prestige" -> {
            val layer = body.optString("layer")
            val at = layers.indexOf(layer)
            if (at < 0) throw GameError(404, "Unknown layer $layer.")
            if (!body.optBoolean("confirm") || p.has(layer) < p.need(layer)) throw GameError(409, "Not available yet.")
            p.cash = 0.0
            p.heat = 0
            p.mower = 0
            p.owned.keys.removeAll { id -> (crewTypes + upgradeTypes).any { it.id == id } }
            layers.take(at).forEach { p.prestige[it] = 0; p.place[it] = 0 }
            p.place[layer] = p.place.getValue(layer) + 1
            p.prestige[layer] = p.prestige.getValue(layer) + 1
            p.skillPoints++
            "Welcome to ${p.where()}."
        }
        else -> throw GameError(404, "No such action.")
    }

    private fun view(p: Player) = JSONObject()
        .put("location", JSONObject().apply { layers.forEach { put(it, p.location(it)) } })
        .put("cash", money(p.cash)).put("incomePerSecond", money(p.income())).put("mowYield", money(p.mowYield()))
        .put("reputation", count(p.prestige.getValue("city"))).put("influence", count(p.prestige.getValue("country")))
        .put("terraformTokens", count(p.prestige.getValue("planet")))
        .put("skillPoints", p.skillPoints).put("heat", p.heat)
        .put("crews", JSONArray(crewTypes.map {
            JSONObject().put("id", it.id).put("name", it.name).put("owned", p.level(it.id)).put("affordable", p.cash >= p.crewCost(it)).put("cost", money(p.crewCost(it)))
        }))
        .put("equipment", JSONObject().put("ownedName", mowers[p.mower].name).put("next", mowers.getOrNull(p.mower + 1)?.let {
            JSONObject().put("name", it.name).put("affordable", p.cash >= it.cost).put("cost", money(it.cost))
        }))
        .put("upgrades", JSONArray(upgradeTypes.map {
            val top = p.level(it.id) >= it.max
            JSONObject().put("id", it.id).put("name", it.name).put("tier", p.level(it.id)).put("affordable", !top && p.cash >= p.upgradeCost(it))
                .put("nextCost", if (top) null else money(p.upgradeCost(it)))
        }))
        .put("skills", JSONArray(skillTypes.map {
            val maxed = p.level(it.id) >= it.max
            JSONObject().put("id", it.id).put("name", it.name).put("level", p.level(it.id)).put("locked", p.locked(it))
                .put("affordable", p.skillPoints >= it.cost).put("nextCost", if (maxed) JSONObject.NULL else it.cost.toInt())
        }))
        .put("prestige", JSONObject().apply {
            layers.forEach { put(it, JSONObject().put("available", p.has(it) >= p.need(it)).put("cost", p.needText(it))) }
        })
        .put("summary", "${p.name} has ${shown(p.cash)} in ${p.location("city")}, earning ${shown(p.income())} a second.")
}
