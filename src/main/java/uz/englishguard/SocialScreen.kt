/*
 * Renders the signed-in social area (practice quizzes, public profile, friend search and requests,
 * and battles) from one JSON snapshot that is polled from the cloud client. SocialScreen holds all
 * UI state in Compose state holders and passes them to the private helpers. refresh replaces the
 * snapshot and seeds the profile edit fields once. action runs one suspending request at a time,
 * guarded by a busy flag, and writes failures into the message. The screen string picks the
 * section to draw, and "battles" with a battle id hands control to LiveBattle.
 */
package uz.englishguard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps mode keys to their Uzbek labels. linkedMapOf keeps insertion order, so the practice list
 * shows modes in this order. The map also labels each question's type.
 */
internal val modeNames = linkedMapOf(
    "ipa-word" to "IPA → so‘z", "word-ipa" to "So‘z → IPA",
    "definition-word" to "Ta’rif → so‘z", "word-definition" to "So‘z → ta’rif",
    "mixed" to "Aralash"
)

/**
 * Turns each index of the array into a JSONObject, so an empty array gives an empty list.
 * getJSONObject throws JSONException if any element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

@Composable
fun SocialScreen(cloud: CloudClient, screen: String, onLogin: () -> Unit, battleId: String? = null, onBattle: (String) -> Unit = {}, onCloseBattle: () -> Unit = {}) {
    // Holds the latest /api/social snapshot. It stays null until the first refresh succeeds, and
    // until then every section that reads it renders empty.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the search text and the handle and display name edit buffers across
    // configuration changes, while the plain remember values reset.
    val search = rememberSaveable { mutableStateOf("") }
    val handle = rememberSaveable { mutableStateOf("") }
    val displayName = rememberSaveable { mutableStateOf("") }
    val users = remember { mutableStateOf(listOf<JSONObject>()) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val mode = rememberSaveable { mutableStateOf("mixed") }
    val quiz = remember { mutableStateOf<JSONObject?>(null) }
    // Saveable so that recreating the screen does not seed the fields again and overwrite text the
    // user has typed.
    val profileInitialized = rememberSaveable { mutableStateOf(false) }
    // Used as a key of the polling effect, so polling restarts when the sign-in state changes.
    val signedIn = cloud.signedIn

    // Poll the social data every five seconds while the user is signed in.
    LaunchedEffect(screen, signedIn) {
        // Read again inside the effect, because a signed-out run has nothing to poll.
        if (!cloud.signedIn) return@LaunchedEffect
        while (true) {
            // A failed poll only sets the message and the loop keeps going. A later successful
            // poll does not clear the message; only the actions that set it do.
            try { refresh(cloud, data, profileInitialized, handle, displayName) } catch (error: Exception) { message.value = error.message ?: "Serverga ulanilmadi." }
            // delay is cancellable, so the loop ends when screen or signedIn changes or the
            // composable leaves composition.
            delay(5_000)
        }
    }
    // Signed-out users see only a sign-in prompt, and nothing below runs.
    if (!cloud.signedIn) {
        Panel {
            Text("Birga o‘rganish yaxshiroq", fontSize = 23.sp, fontWeight = FontWeight.Bold)
            Text("Do‘stlar, jonli battle va IPA mashqlari uchun hisobga kiring.", color = muted)
            Button(onClick = onLogin) { Text("Kirish / ro‘yxatdan o‘tish") }
        }
        return
    }
    // Passes the profile id, or an empty string if no snapshot has loaded yet, and skips the rest
    // of the screen.
    if (screen == "battles" && battleId != null) { LiveBattle(cloud, battleId, data.value?.optJSONObject("profile")?.optString("id").orEmpty(), onCloseBattle); return }
    val profile = data.value?.optJSONObject("profile")
    // The message panel appears at the top of every section below, including practice.
    if (message.value.isNotBlank()) Panel { Text(message.value, color = lime) }

    // The quiz value acts as a small state machine: null shows the mode list, a finished quiz
    // shows the score, and anything else shows the current question.
    if (screen == "practice") {
        val currentQuiz = quiz.value
        if (currentQuiz == null) {
            Text("So‘zlar, talaffuz yozuvi va ma’nolar.", color = muted)
            // "mixed" is left out here, so it can only be chosen as a battle mode.
            modeNames.filterKeys { it != "mixed" }.forEach { (key, title) ->
                Panel {
                    Text(title, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Text("5 ta savol · darhol izoh · bir xil bilim bazasi", color = muted, fontSize = 12.sp)
                    // The whole server response becomes the quiz state, and the next composition
                    // draws its first question.
                    Button(onClick = { action(scope, busy, message) { quiz.value = cloud.request("POST", "/v1/practice/start", JSONObject().put("mode", key)); message.value = "" } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Mashqni boshlash") }
                }
            }
        } else if (currentQuiz.optBoolean("finished")) {
            Panel {
                Text("Mashq tugadi", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("${currentQuiz.getInt("score")} / ${currentQuiz.getInt("total")} to‘g‘ri javob", color = lime, fontSize = 24.sp)
                Button(onClick = { quiz.value = null; message.value = "" }) { Text("Yana mashq qilish") }
            }
        } else currentQuiz.optJSONObject("question")?.let { question ->
            Panel {
                // The index is zero-based, so index 0 with total 5 shows "1 / 5".
                Text("${modeNames[question.getString("type")]}  ·  ${currentQuiz.getInt("index") + 1} / ${currentQuiz.getInt("total")}", color = lime, fontSize = 12.sp)
                Text(question.getString("prompt"), fontSize = 27.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp)
                val options = question.getJSONArray("options")
                // Each option button passes its position in the options array as the answer.
                for (index in 0 until options.length()) OutlinedButton(onClick = { action(scope, busy, message) { submitPracticeAnswer(cloud, currentQuiz, index, message, quiz) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, shape = RoundedCornerShape(15.dp)) { Text(options.getString(index)) }
            }
        }
        // Returns so the practice screen never shows the profile or friend sections.
        return
    }

    profile?.let {
        Panel {
            Text(if (it.optString("handle").isBlank()) "Ochiq username tanlang" else "@${it.getString("handle")}", fontSize = 23.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // A missing level shows 1, and missing XP and wins show 0.
                listOf("Daraja" to it.optInt("level", 1).toString(), "XP" to it.optInt("xp").toString(), "G‘alaba" to it.optInt("wins").toString()).forEach { (label, value) ->
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(value, color = lime, fontSize = 23.sp, fontWeight = FontWeight.Bold); Text(label, color = muted, fontSize = 11.sp) }
                }
            }
            Text("Daraja battle natijalariga asoslanadi.", color = muted, fontSize = 11.sp)
        }
    }
    if (screen == "friends") {
        Panel {
            Text("Ochiq profilingiz", fontWeight = FontWeight.Bold)
            Text("Do‘stlaringiz sizni shu username orqali topadi. Login alohida qoladi.", color = muted, fontSize = 12.sp)
            // Input is lowercased as it is typed, so the stored handle is always lowercase.
            OutlinedTextField(handle.value, { handle.value = it.lowercase() }, Modifier.fillMaxWidth(), label = { Text("Public username") }, singleLine = true)
            OutlinedTextField(displayName.value, { displayName.value = it }, Modifier.fillMaxWidth(), label = { Text("Ko‘rinadigan ism") }, singleLine = true)
            // Saving needs a handle of at least 3 characters. profileInitialized is already true
            // at this point, so the refresh after the POST keeps the typed values.
            Button(onClick = { action(scope, busy, message) { cloud.request("POST", "/v1/profile", JSONObject().put("handle", handle.value).put("displayName", displayName.value)); refresh(cloud, data, profileInitialized, handle, displayName); message.value = "Profil saqlandi." } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && handle.value.length >= 3) { Text("Saqlash") }
        }
        SectionHeading("Do‘st qidirish")
        OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), label = { Text("Username yoki ism") }, singleLine = true)
        // Search is enabled only for at least 2 characters, counted before searchUsers trims the
        // text.
        Button(onClick = { searchUsers(cloud, search, users, message, scope, busy) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && search.value.length >= 2) { Text("Qidirish") }
        users.value.forEach { person ->
            Panel {
                Text("@${person.getString("handle")}", fontWeight = FontWeight.Bold)
                Text("${person.optString("displayName")} · ${person.optInt("level", 1)}-daraja", color = muted, fontSize = 12.sp)
                // Any friendship value other than accepted or pending, including a missing one,
                // shows the add-friend button.
                when (person.optString("friendship")) { "accepted" -> Text("Do‘stingiz", color = lime); "pending" -> Text("Taklif kutilmoqda", color = muted); else -> Button(onClick = { action(scope, busy, message) {
                    val payload = JSONObject().put("addresseeId", person.getString("id"))
                    // put changes the matching JSONObject in place, and map builds a new list so
                    // that the state change triggers recomposition. The person then shows as
                    // pending before the refresh finishes.
                    cloud.request("POST", "/v1/friends/request", payload); users.value = users.value.map { if (it.getString("id") == person.getString("id")) it.put("friendship", "pending") else it }; refresh(cloud, data, profileInitialized, handle, displayName); message.value = "Taklif yuborildi."
                } }, enabled = !busy.value) { Text("Do‘st bo‘lish") } }
            }
        }
        // The heading appears only when there is at least one incoming request.
        data.value?.optJSONArray("incoming")?.objects()?.takeIf { it.isNotEmpty() }?.let { SectionHeading("Kelgan takliflar") }
        // One button is made for accept and one for reject. Both send the same request and differ
        // only in the accept flag, then refresh.
        data.value?.optJSONArray("incoming")?.objects()?.forEach { request -> Panel { Text("@${request.getJSONObject("person").getString("handle")}", fontWeight = FontWeight.Bold); Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { for (accept in listOf(true, false)) OutlinedButton(onClick = { action(scope, busy, message) { cloud.request("POST", "/v1/friends/respond", JSONObject().put("requestId", request.getString("id")).put("accept", accept)); refresh(cloud, data, profileInitialized, handle, displayName) } }, enabled = !busy.value) { Text(if (accept) "Qabul qilish" else "Rad etish") } } } }
        data.value?.optJSONArray("outgoing")?.objects()?.takeIf { it.isNotEmpty() }?.let { SectionHeading("Yuborilgan takliflar") }
        data.value?.optJSONArray("outgoing")?.objects()?.forEach { request -> Panel { Text("@${request.getJSONObject("person").getString("handle")}", fontWeight = FontWeight.SemiBold); Text("Do‘stingiz tasdiqlashini kutyapmiz", color = muted, fontSize = 12.sp) } }
    }
    SectionHeading(if (screen == "battles") "Do‘stni battle’ga chaqiring" else "Do‘stlaringiz")
    // Only three modes are offered as chips. The chosen key is sent with every challenge below.
    if (screen == "battles") Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        listOf("mixed" to "Aralash", "ipa-word" to "IPA", "definition-word" to "Ta’rif").forEach { (key, title) -> FilterChip(selected = mode.value == key, onClick = { selectMode(key, mode) }, label = { Text(title) }) }
    }
    val friends = data.value?.optJSONArray("friends")?.objects().orEmpty()
    if (friends.isEmpty()) Panel { Text("Hali do‘st yo‘q.", color = muted) }
    // The app opens the battle only if the returned battle object has an id. A missing battle
    // object throws, and action reports it as the message.
    friends.forEach { item -> val person = item.getJSONObject("person"); Panel { Text("@${person.getString("handle")}", fontWeight = FontWeight.Bold); Text("${person.optInt("level", 1)}-daraja · ${person.optInt("wins")} g‘alaba · ${person.optInt("xp")} XP", color = muted, fontSize = 12.sp); Button(onClick = { action(scope, busy, message) { val battle = cloud.request("POST", "/v1/battles/challenge", JSONObject().put("guestId", person.getString("id")).put("mode", mode.value)).getJSONObject("battle"); if (battle.has("id")) onBattle(battle.getString("id")) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Icon(Icons.Rounded.Bolt, null); Spacer(Modifier.width(8.dp)); Text("Battle’ga chaqirish") } } }
    // The let block returns Unit, which is not null, so the hint after ?: shows only when ifEmpty
    // turns an empty list into null.
    if (screen == "battles") { SectionHeading("Battle’lar"); data.value?.optJSONArray("battles")?.objects().orEmpty().ifEmpty { null }?.let { } ?: Text("Do‘stingizni birinchi musobaqaga chaqiring.", color = muted)
        // Player names are joined in the key order of the names object. Any status not listed, and
        // a missing one, shows the expired label.
        data.value?.optJSONArray("battles")?.objects().orEmpty().forEach { battle -> Panel { val names = battle.getJSONObject("names"); Text(names.keys().asSequence().map(names::getString).joinToString("  ×  "), fontWeight = FontWeight.Bold); Text(when (battle.getString("status")) { "active" -> "Jonli musobaqa"; "finished" -> "Yakunlandi"; "declined" -> "Rad etilgan"; "invited" -> "Taklif kutilmoqda"; else -> "Muddati tugagan" }, color = muted, fontSize = 12.sp)
            // Accept and decline appear only when the current profile is the invited guest. Other
            // invited, active or finished battles get an enter button, and declined or other
            // statuses get no button.
            if (battle.getString("status") == "invited" && battle.getString("guestId") == profile?.optString("id")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { for (accept in listOf(true, false)) OutlinedButton(onClick = { action(scope, busy, message) { cloud.request("POST", "/v1/battles/respond", JSONObject().put("battleId", battle.getString("id")).put("accept", accept)); refresh(cloud, data, profileInitialized, handle, displayName); if (accept) onBattle(battle.getString("id")) } }, enabled = !busy.value) { Text(if (accept) "Qabul qilish" else "Rad etish") } } else if (battle.getString("status") in listOf("invited", "active", "finished")) OutlinedButton(onClick = { onBattle(battle.getString("id")) }) { Icon(Icons.Rounded.Group, null); Spacer(Modifier.width(8.dp)); Text("O‘yinga kirish") } } } }
}

/**
 * Fetches the snapshot on the IO dispatcher and parses it there. A missing "profile" object makes
 * getJSONObject throw, so the caller's catch handles it.
 */
private suspend fun refresh(
    client: CloudClient,
    data: MutableState<JSONObject?>,
    profileInitialized: MutableState<Boolean>,
    handle: MutableState<String>,
    displayName: MutableState<String>
) {
    val next = withContext(Dispatchers.IO) { JSONObject(client.api("/api/social")) }
    data.value = next
    // The profile fields are only filled once, so local edits are not overwritten by later refreshes.
    if (!profileInitialized.value) {
        handle.value = next.getJSONObject("profile").optString("handle")
        displayName.value = next.getJSONObject("profile").optString("displayName")
        profileInitialized.value = true
    }
}

/**
 * Called from click handlers on the main thread, so checking and setting busy happen in order. A
 * second tap while a request runs does nothing.
 */
private fun action(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    block: suspend () -> Unit
) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        // finally clears busy on success, on failure and on cancellation, so the buttons are never
        // left disabled.
        try { block() } catch (e: Exception) { message.value = e.message ?: "Aloqa uzildi. Qayta urinib ko\u2018ring." } finally { busy.value = false }
    }
}

/**
 * Runs through action, so search shares the busy guard and error reporting with the other
 * requests.
 */
private fun searchUsers(
    cloud: CloudClient,
    search: MutableState<String>,
    users: MutableState<List<JSONObject>>,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    action(scope, busy, message) {
        // Trims the text and URL-encodes it, so "ali vali" is sent as "ali+vali".
        val query = URLEncoder.encode(search.value.trim(), "UTF-8")
        val result = withContext(Dispatchers.IO) { JSONObject(cloud.api("/api/social/search?q=$query")) }
        val array = result.optJSONArray("users")
        // A missing users array gives an empty list. array!! runs only when the length is above
        // zero, so it is never reached with null.
        users.value = List(array?.length() ?: 0) { array!!.getJSONObject(it) }
        message.value = ""
    }
}

/**
 * Sets the battle mode that later challenges send.
 */
private fun selectMode(key: String, mode: MutableState<String>) {
    mode.value = key
}
