/*
 * Runs a Compose screen for a server-backed lawn-mowing idle game whose state arrives as
 * JSONObject views. MainActivity backs GameScreen with SharedPreferences through a read lambda and
 * a write lambda, so the screen keeps its base address, token and name without touching Android
 * storage itself. GameScreen holds the latest view in gameState, and each verb sent through run
 * replaces that view; when announcing is on, the result message and events are spoken through
 * TalkBack. While a token is set, a loop refetches the state every 30 seconds. The sections below
 * render that view and send purchases, prestige and sign-out back through the api object.
 */
package org.sellaza.mowmoney

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened once and captured by both lambdas; write commits with apply(), and a null value
        // removes the key, so a later read falls back to the default it is given.
        val prefs = getSharedPreferences("mowmoney", MODE_PRIVATE)
        setContent {
            GameScreen(
                read = { key, default -> prefs.getString(key, default) },
                write = { key, value ->
                    prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
                },
            )
        }
    }
}

/** Speaks the message to TalkBack; blank text is never spoken. */
fun View.announce(message: String) {
    if (message.isNotBlank()) announceForAccessibility(message)
}

/**
 * Runs an engine verb in scope and stores its answer in gameState; with alerts its result message
 * and events are read out, and a failure's message is spoken either way.
 */
fun runGame(
    scope: CoroutineScope,
    gameState: MutableState<JSONObject?>,
    view: View,
    alerts: Boolean = true,
    block: suspend () -> JSONObject,
) = scope.launch {
    // Any exception thrown by block is caught here, so only its message reaches the user and the
    // launched coroutine does not fail.
    try {
        val v = block()
        // The view is stored before anything is announced, so the screen recomposes with the new
        // state even when there is nothing to say.
        gameState.value = v
        if (alerts) {
            val parts = mutableListOf<String>()
            // A message and events are joined with spaces, for example "Mowed a lawn" and ["Crew
            // hired"] become "Mowed a lawn Crew hired". A blank message is dropped, and an empty
            // joined string is skipped by announce.
            v.optJSONObject("result")?.optString("message")?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
            v.optJSONArray("events")?.let { events -> for (i in 0 until events.length()) parts.add(events.getString(i)) }
            view.announce(parts.joinToString(" "))
        }
    } catch (e: Exception) {
        view.announce(e.message ?: "Something went wrong.")
    }
}

/** The engine's display string for a value, or a dash when it is missing. */
private fun JSONObject.disp(k: String): String =
    optJSONObject(k)?.optString("display") ?: "—"

/**
 * Owns all screen state; read and write are its only route to persistence. Each remember block
 * runs once while the screen stays in the composition.
 */
@Composable
fun GameScreen(read: (String, String?) -> String?, write: (String, String?) -> Unit) {
    // A stored "api" value overrides the build's base address, and the stored token is applied at
    // once, so a returning player skips the login form.
    val api = remember { Api(read("api", null) ?: BuildConfig.API_BASE).also { it.token = read("token", null) } }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    var name by remember { mutableStateOf(read("name", null) ?: "") }
    // Kept as a MutableState holder rather than only a delegate, so the same holder can be passed
    // to the action objects below as well as read through state.
    val gameState = remember { mutableStateOf<JSONObject?>(null) }
    var state by gameState
    // Stats and leaderboard text each get a holder of their own that is passed to their load
    // actions, and they are shown only when non-blank.
    val statsState = remember { mutableStateOf("") }
    val statsText by statsState
    val leaderboardState = remember { mutableStateOf("") }
    val leaderboardText by leaderboardState
    // A non-null confirmLayer opens the prestige dialog at the end of this function, and
    // confirmPrompt supplies the dialog's text.
    var confirmLayer by remember { mutableStateOf<String?>(null) }
    var confirmPrompt by remember { mutableStateOf("") }

    // Follows the same rule as View.announce: blank messages are never spoken.
    fun announce(message: String) {
        if (message.isNotBlank()) view.announceForAccessibility(message)
    }

    // Store the new view; when asked, read out the result message and any events.
    fun applyView(v: JSONObject, announceResult: Boolean = true) {
        state = v
        if (announceResult) {
            val parts = mutableListOf<String>()
            v.optJSONObject("result")?.optString("message")?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
            val events = v.optJSONArray("events")
            if (events != null) {
                for (i in 0 until events.length()) parts.add(events.getString(i))
            }
            // Nothing is spoken when the view has neither a message nor any events.
            if (parts.isNotEmpty()) announce(parts.joinToString(" "))
        }
    }

    // Run an engine verb and apply its answer; failures are announced.
    fun run(announceResult: Boolean = true, block: suspend () -> JSONObject) {
        // The scope comes from rememberCoroutineScope, so pending calls are cancelled when
        // GameScreen leaves the composition.
        scope.launch {
            try {
                applyView(block(), announceResult)
            } catch (e: Exception) {
                announce(e.message ?: "Something went wrong.")
            }
        }
    }

    // While signed in, refresh the state from the server every 30 seconds.
    LaunchedEffect(api.token) {
        // The effect is keyed on api.token, and the loop also rechecks the token on each pass, so
        // polling ends once the token is null. A failed fetch is ignored and retried after the
        // delay, and refreshed views are applied without announcing.
        while (api.token != null) {
            try {
                applyView(api.state(), false)
            } catch (e: Exception) {
            }
            // 30_000 ms is the 30-second interval; the first fetch happens at once, before any
            // wait.
            delay(30_000)
        }
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Mow Money", modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.headlineMedium)
            // The login form shows only while no token is set. The password is remembered inside
            // this branch, so it is dropped once the branch leaves the composition.
            if (api.token == null) {
                var password by remember { mutableStateOf("") }

                // register picks the create-account call over sign-in. The answer must hold a
                // "token" string, or getString throws and the catch speaks the error. The token
                // and the trimmed name are saved before the first state fetch.
                fun auth(register: Boolean) {
                    scope.launch {
                        try {
                            val res = if (register) api.register(name.trim(), password)
                            else api.login(name.trim(), password)
                            api.token = res.getString("token")
                            write("token", api.token)
                            write("name", name.trim())
                            val v = api.state()
                            applyView(v, false)
                            // The first view is applied silently, and its "summary" field is
                            // spoken instead; optString gives an empty string when the field is
                            // absent, and announce skips it.
                            announce(v.optString("summary"))
                        } catch (e: Exception) {
                            announce(e.message ?: "Login failed.")
                        }
                    }
                }

                LoginSection(name, password, { name = it }, { password = it },
                    { auth(false) }, { auth(true) })
            }

            // The game sections appear only once a view has arrived, from login, the poll or a
            // verb.
            state?.let { s ->
                StatusSection(
                    s,
                    onMow = { run { api.mow(1) } },
                    onSummary = LoadSummaryAction(scope, api, view),
                    onPermits = LoadPermitsAction(api, scope, gameState, view),
                    onSync = SyncAction(api, scope, gameState, view),
                )
                Heading("Hire crews")
                // Each crew entry must carry id, name, owned, affordable and a cost object; only
                // cost falls back to a dash when missing.
                val crews = s.getJSONArray("crews")
                for (i in 0 until crews.length()) {
                    val c = crews.getJSONObject(i)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons share the affordable flag. The wide one buys through
                        // BuyCrewCall, and the Max button calls buyCrew with true as its second
                        // argument.
                        Button(
                            enabled = c.getBoolean("affordable"),
                            onClick = { run(block = BuyCrewCall(api, c)) },
                            modifier = Modifier.fillMaxWidth().weight(3f),
                        ) { Text("Hire ${c.getString("name")} x${c.getInt("owned")} for ${c.disp("cost")}") }
                        Button(
                            enabled = c.getBoolean("affordable"),
                            onClick = { run { api.buyCrew(c.getString("id"), true) } },
                            modifier = Modifier.weight(1f)
                                .semantics { contentDescription = "Hire as many as you can afford" },
                        ) { Text("Max") }
                    }
                }
                Heading("Equipment")
                val equipment = s.getJSONObject("equipment")
                Text("Current mower: ${equipment.getString("ownedName")}.")
                // A missing or null "next" object means there is no further mower, so the text
                // replaces the buy button.
                val next = equipment.optJSONObject("next")
                if (next != null) {
                    Button(
                        enabled = next.getBoolean("affordable"),
                        onClick = { run { api.buyEquipment() } },
                    ) { Text("Buy upgrade: ${next.getString("name")} for ${next.disp("cost")}") }
                } else {
                    Text("You own the best mower in the galaxy.")
                }
                Heading("Upgrades")
                val upgrades = s.getJSONArray("upgrades")
                for (i in 0 until upgrades.length()) {
                    val u = upgrades.getJSONObject(i)
                    // A null nextCost marks a maxed upgrade: the button is disabled and shows the
                    // current tier. Otherwise it offers tier + 1, so tier 2 reads "to tier 3".
                    val cost = u.optJSONObject("nextCost")
                    Button(
                        enabled = cost != null && u.getBoolean("affordable"),
                        onClick = { run { api.buyUpgrade(u.getString("id")) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            if (cost == null) "${u.getString("name")}: max (tier ${u.getInt("tier")})"
                            else "Upgrade ${u.getString("name")} to tier ${u.getInt("tier") + 1} for ${cost.optString("display")}"
                        )
                    }
                }
                Heading("Skill tree (${s.getInt("skillPoints")} points)")
                val skills = s.getJSONArray("skills")
                for (i in 0 until skills.length()) {
                    val sk = skills.getJSONObject(i)
                    val locked = sk.getBoolean("locked")
                    // Skill costs are plain integers in points, unlike the upgrade cost object; a
                    // JSON null means the skill is maxed.
                    val cost = if (sk.isNull("nextCost")) null else sk.getInt("nextCost")
                    Button(
                        enabled = !locked && cost != null && sk.getBoolean("affordable"),
                        onClick = { run { api.buySkill(sk.getString("id")) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Maxed is tested before locked, so a maxed skill reads as maxed even if
                        // it is also locked. For example, level 3 with cost 5, unlocked, reads
                        // "level 4 for 5 points".
                        Text(
                            when {
                                cost == null -> "${sk.getString("name")}: maxed (level ${sk.getInt("level")})"
                                locked -> "${sk.getString("name")}: locked"
                                else -> "${sk.getString("name")} level ${sk.getInt("level") + 1} for $cost points"
                            }
                        )
                    }
                }
                Heading("Prestige")
                val prestige = s.getJSONObject("prestige")
                // Each prestige button only sets the layer and prompt; the request itself is sent
                // from the confirmation dialog.
                PrestigeButton(prestige.getJSONObject("city"), "Move cities",
                    { "Move cities for ${it.disp("cost")}" },
                    { confirmLayer = "city"; confirmPrompt = "Move cities? Everything in this layer resets." })
                PrestigeButton(prestige.getJSONObject("country"), "Expand internationally",
                    { "Expand internationally for ${it.disp("cost")}" },
                    { confirmLayer = "country"; confirmPrompt = "Expand internationally? Everything in this layer resets." })
                PrestigeButton(prestige.getJSONObject("planet"), "Go interplanetary",
                    { "Go interplanetary for ${it.disp("cost")}" },
                    { confirmLayer = "planet"; confirmPrompt = "Go interplanetary? Everything in this layer resets." })
                Heading("Stats")
                Button(onClick = LoadStatsAction(scope, api, statsState, view)) { Text("Refresh stats") }
                if (statsText.isNotBlank()) Text(statsText)
                Heading("Leaderboard")
                Button(onClick = LoadLeaderboardAction(scope, api, leaderboardState, view)) { Text("Refresh leaderboard") }
                if (leaderboardText.isNotBlank()) Text(leaderboardText)
                // Sign-out gets the persistence writer and the shared view holder, but not the
                // name or the stats and leaderboard text.
                Button(onClick = LogOutAction(api, write, gameState)) {
                    Text("Sign out")
                }
            }
        }
    }

    // A local copy gives the click handler a fixed non-null layer, even though confirmLayer is
    // cleared before prestige runs.
    val layer = confirmLayer
    if (layer != null) {
        // Dismissing the dialog or choosing Stay only clears confirmLayer. Go clears it first and
        // then sends prestige for the captured layer, so the dialog closes while the call runs.
        AlertDialog(
            onDismissRequest = { confirmLayer = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmLayer = null
                    run { api.prestige(layer) }
                }) { Text("Go") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLayer = null }) { Text("Stay") }
            },
            title = { Text("Prestige") },
            text = { Text(confirmPrompt) },
        )
    }
}

/** A section heading that also announces itself as a TalkBack heading. */
@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.semantics { heading() })
}

/**
 * A stateless form: values come in and edits go out through callbacks, so GameScreen owns name and
 * password.
 */
@Composable
private fun LoginSection(
    name: String,
    password: String,
    onName: (String) -> Unit,
    onPassword: (String) -> Unit,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
) {
    Heading("Sign in or create an account")
    Text("Your save lives on the server and follows you to the web and Alexa.")
    OutlinedTextField(
        value = name, onValueChange = onName,
        label = { Text("Name") },
    )
    OutlinedTextField(
        value = password, onValueChange = onPassword,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        label = { Text("Password") },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both buttons share one rule: at least 2 name characters after trimming and at least 8
        // password characters. For example, " ab " with "password" enables both, while "a" does
        // not.
        Button(
            enabled = name.trim().length >= 2 && password.length >= 8,
            onClick = onLogin,
        ) { Text("Sign in") }
        Button(
            enabled = name.trim().length >= 2 && password.length >= 8,
            onClick = onRegister,
        ) { Text("Create account") }
    }
}

/**
 * Renders the status block from the view. Amounts go through disp and show a dash when missing,
 * while the location strings, skillPoints and heat must be present or the get calls throw.
 */
@Composable
private fun StatusSection(
    s: JSONObject,
    onMow: () -> Unit,
    onSummary: () -> Unit,
    onPermits: () -> Unit,
    onSync: () -> Unit,
) {
    Heading("Status")
    val loc = s.getJSONObject("location")
    Text("Location: ${loc.getString("city")}, ${loc.getString("country")}, ${loc.getString("planet")}")
    Text("Cash: ${s.disp("cash")}. Income: ${s.disp("incomePerSecond")} per second.")
    Text("Reputation ${s.disp("reputation")}, influence ${s.disp("influence")}, terraform tokens ${s.disp("terraformTokens")}.")
    // Heat is always shown against a fixed scale of 100.
    Text("Skill points: ${s.getInt("skillPoints")}. Heat: ${s.getInt("heat")} out of 100.")
    Button(onClick = onMow) {
        Text("Mow a lawn (earn ${s.disp("mowYield")})")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onSummary) { Text("Offline summary") }
        Button(onClick = onPermits) { Text("Permits") }
        Button(onClick = onSync) { Text("Catch up now") }
    }
}

/**
 * Only the "available" flag decides whether the button is enabled. When it is false, the label is
 * shown with "not yet available" and availableText is never called.
 */
@Composable
private fun PrestigeButton(
    p: JSONObject,
    label: String,
    availableText: (JSONObject) -> String,
    onClick: () -> Unit,
) {
    val available = p.getBoolean("available")
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = available,
    ) { Text(if (available) availableText(p) else "$label — not yet available") }
}
