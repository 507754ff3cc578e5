/*
 * Shows a live two-player quiz battle screen in Compose, driven by JSON battle snapshots that
 * cloud delivers once a second. The polling effect stores each snapshot with the local
 * elapsed-realtime of its arrival, and a second effect ticks a clock every 200 ms so countdowns
 * move between polls. The body chooses one view from the snapshot status: loading or error,
 * waiting for acceptance, final results, pre-start countdown, or the current question with option
 * buttons. A tapped option sets busy and hands the state holders to submitBattleAnswer in the
 * composable's coroutine scope.
 */
package uz.englishguard

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The LiveBattle composable: it loads the battle, runs its timers, and draws the question and results.
@Composable
internal fun LiveBattle(cloud: CloudClient, id: String, myId: String, onClose: () -> Unit) {
    // Stays null until the first successful fetch; meanwhile the body shows a progress bar, or a
    // back button once an error message exists.
    val battle = remember { mutableStateOf<JSONObject?>(null) }
    // Both this and clock use elapsedRealtime, so their difference is the time since the snapshot
    // arrived and is unaffected by wall-clock changes.
    val received = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val clock = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Set true on tap, which disables every option button; submitBattleAnswer receives it along
    // with the other state.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Poll the battle every second until it ends or access is refused.
    LaunchedEffect(id) {
        while (true) {
            try {
                val next = withContext(Dispatchers.IO) { fetchBattle(cloud, id) }
                battle.value = next
                received.longValue = SystemClock.elapsedRealtime()
                message.value = ""
                // Terminal statuses stop polling, so the last snapshot, such as the finished
                // result, stays on screen.
                if (next.optString("status") in listOf("finished", "expired", "declined")) break
            } catch (throwable: Exception) {
                message.value = throwable.message ?: "Aloqa qayta tiklanmoqda…"
                // Only 401, 403 and 404 end the loop; any other failure, such as a network error,
                // keeps its message and retries after the delay.
                if (throwable is CloudApiException && throwable.status in listOf(
                        HttpURLConnection.HTTP_UNAUTHORIZED,
                        HttpURLConnection.HTTP_FORBIDDEN,
                        HttpURLConnection.HTTP_NOT_FOUND
                    )
                ) break
            }
            delay(1_000)
        }
    }
    // Tick the local clock used to estimate the server time.
    LaunchedEffect(id) {
        while (true) {
            // Each write changes state read by the body, which forces recomposition and moves the
            // countdowns without a new fetch.
            clock.longValue = SystemClock.elapsedRealtime(); delay(200)
        }
    }
    TextButton(onClose) { Text("← Dashboard") }
    if (message.value.isNotBlank()) Text(message.value, color = lime)
    val b = battle.value
    if (b == null) {
        if (message.value.isNotBlank()) OutlinedButton(onClose) { Text("Dashboard") }
        else LinearProgressIndicator(Modifier.fillMaxWidth())
        return
    }
    val names = b.getJSONObject("names")
    // Joins every value of the names object in its key iteration order.
    Text(names.keys().asSequence().map { names.getString(it) }.joinToString("  ×  "), fontSize = 23.sp, fontWeight = FontWeight.Bold)
    if (b.getString("status") == "invited") {
        Panel { Text("Kutilmoqda…"); Text("Taklifni dashboard’da qabul qilish mumkin.") }
        return
    }
    if (b.getString("status") == "finished") {
        val result = b.getJSONObject("result")
        // optString gives "" for a missing key and "null" for JSON null, so both cases fall into
        // the draw branch below.
        val winner = result.optString("winnerId")
        Panel {
            Text(
                when {
                    winner == "null" -> "Durang!"; winner.isBlank() -> "Durang!"
                    winner == myId -> "G‘alaba!"; else -> "Keyingisi sizniki!"
                }, color = lime, fontSize = 32.sp, fontWeight = FontWeight.Bold
            )
            // Each score's userId is looked up in names; an unknown id yields an empty name after
            // the "@".
            result.getJSONArray("scores").objects().forEach { s ->
                Text(
                    "@${
                        names.optString(s.getString("userId"))
                    }   ${s.getInt("score")} / ${b.getInt("total")}", fontSize = 19.sp
                )
            }
            Text("Natija va XP serverda saqlandi.", color = muted)
        }
        return
    }
    if (b.getString("status") != "active") {
        Text("Battle yakunlangan yoki taklif rad etilgan.", color = muted); return
    }
    // Server time estimated from the last response plus the local time elapsed since.
    val serverNow = b.getLong("serverTime") + (clock.longValue - received.longValue)
    val startsAt = b.optLong("startsAt")
    if (serverNow < startsAt) {
        Panel {
            Text("Tayyormisiz?", fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text(
                (((startsAt - serverNow + 999) / 1_000).coerceAtLeast(0)).toString(),
                color = lime,
                fontSize = 56.sp,
                fontWeight = FontWeight.Bold
            )
        }; return
    }
    val q = b.optJSONObject("question") ?: run {
        Text("Savol yuklanmoqda…", color = muted); return
    }
    // End of the current round: startsAt 0, index 2, roundMs 10 000 gives 30 000, the end of the
    // third round.
    val deadline = startsAt + b.getInt("index") * b.getLong("roundMs") + b.getLong("roundMs")
    val remaining = (deadline - serverNow).coerceAtLeast(0)
    Panel {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("SAVOL ${b.getInt("index") + 1} / ${b.getInt("total")}", color = lime); Text(
            "${(remaining + 999) / 1_000} s",
            color = paper(),
            fontWeight = FontWeight.Bold
        )
        }
        LinearProgressIndicator(
            { remaining / b.getLong("roundMs").toFloat() }, Modifier.fillMaxWidth()
        )
        // A type missing from modeNames shows an empty label.
        Text(modeNames[q.getString("type")].orEmpty(), fontSize = 12.sp, color = muted)
        Text(q.getString("prompt"), fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 35.sp)
        val opts = q.getJSONArray("options")
        for (i in 0 until opts.length()) {
            OutlinedButton(onClick = {
                // The round index from the snapshot on screen is sent with the chosen option; the
                // answer response also carries serverTime, so the receipt time is reset as well.
                busy.value = true; scope.launch { submitBattleAnswer(cloud, id, b, i, battle, received, message, busy) }
            }, Modifier.fillMaxWidth(), enabled = !busy.value && !b.optBoolean("answered") && remaining > 0, shape = RoundedCornerShape(15.dp)) {
                Text(opts.getString(i))
            }
        }
        // The answered flag comes from the snapshot, so this line appears only after a poll or
        // answer response sets it.
        if (b.optBoolean("answered")) Text("Javob qabul qilindi. Keyingi savolni kuting.", color = lime)
        Text(
            if (b.optBoolean("peerAnswered")) "Do‘stingiz javob berdi" else "Do‘stingiz o‘ylayapti…",
            fontSize = 12.sp,
            color = muted
        )
    }
}
