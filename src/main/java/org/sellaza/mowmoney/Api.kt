/*
 * Wraps a JSON-over-HTTP game server. Each public suspend method builds a path and an optional
 * JSON body, then hands off to the private request, which runs on the IO dispatcher. The only
 * shared state is token, which request reads on every authenticated call, so it must be set before
 * those calls can carry credentials. A 2xx reply is returned as a parsed JSONObject, and any other
 * status is raised as ApiException.
 */
package org.sellaza.mowmoney

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * baseUrl and each path are joined by plain concatenation, so a base that ends in "/" gives a
 * double slash before "v1".
 */
class Api(private val baseUrl: String) {
    /**
     * Sent as a bearer header on every request except login and register; when null no
     * Authorization header is sent. Held as Compose state, so a screen keyed on it sees it change.
     */
    var token: String? by mutableStateOf(null)

    /**
     * login and register skip the Authorization header even when a token is already held.
     */
    suspend fun login(name: String, password: String) =
        request("POST", "/v1/auth/login", JSONObject().put("name", name).put("password", password).put("device", "android"), auth = false)

    suspend fun register(name: String, password: String) =
        request("POST", "/v1/auth/register", JSONObject().put("name", name).put("password", password), auth = false)

    suspend fun state() = request("GET", "/v1/state")
    suspend fun summary() = request("GET", "/v1/summary")
    suspend fun stats() = request("GET", "/v1/stats")
    suspend fun leaderboard(metric: String) = request("GET", "/v1/leaderboard?metric=${URLEncoder.encode(metric, "UTF-8")}")
    suspend fun mow(count: Int) = request("POST", "/v1/actions/mow", JSONObject().put("count", count))
    /**
     * The count field is either the string "max" or the integer 1, so the server must accept both
     * types.
     */
    suspend fun buyCrew(id: String, max: Boolean) = request("POST", "/v1/actions/buy-crew", JSONObject().put("id", id).put("count", if (max) "max" else 1))
    suspend fun buyUpgrade(id: String) = request("POST", "/v1/actions/buy-upgrade", JSONObject().put("id", id))
    suspend fun buyEquipment() = request("POST", "/v1/actions/buy-equipment", JSONObject())
    suspend fun buySkill(id: String) = request("POST", "/v1/actions/buy-skill", JSONObject().put("id", id))
    suspend fun permits() = request("POST", "/v1/actions/permits", JSONObject())
    /**
     * confirm is always true, so every call to this method asks for the prestige outright.
     */
    suspend fun prestige(layer: String) = request("POST", "/v1/actions/prestige", JSONObject().put("confirm", true).put("layer", layer))

    /**
     * Returns the parsed JSONObject. org.json throws JSONException if the body is not a JSON
     * object.
     */
    private suspend fun request(method: String, path: String, body: JSONObject? = null, auth: Boolean = true) = withContext(Dispatchers.IO) {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
                // The token is read at call time, so a change made between requests applies to the
                // next one.
                if (auth) token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            // Non-2xx responses carry their body on errorStream, because inputStream throws for
            // them. With no body errorStream is null, read as an empty object.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            // Kotlin's toByteArray above encodes the body as UTF-8. The reader here is also UTF-8
            // by default.
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = JSONObject(text)
            // For example, a 401 reply with {"error":"bad password"} throws "bad password", while
            // a 500 reply with no body throws "Request failed (500)".
            if (conn.responseCode !in 200..299) throw ApiException(json.optString("error", "Request failed (${conn.responseCode})"))
            json
        } finally {
            conn.disconnect()
        }
    }
}
