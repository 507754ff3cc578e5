/*
 * Submits a battle answer on the IO dispatcher, then stores the new battle and its
 * elapsed-realtime arrival on success, or an error message on failure.
 */
package uz.englishguard

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitBattleAnswer(
    cloud: CloudClient,
    id: String,
    b: JSONObject,
    i: Int,
    battle: MutableState<JSONObject?>,
    received: MutableLongState,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val next = withContext(Dispatchers.IO) { answerBattle(cloud, id, b, i) }
        battle.value = next
        received.longValue = SystemClock.elapsedRealtime()
    } catch (e: Exception) {
        // Uses fixed text when the exception carries no message.
        message.value = e.message ?: "Javob yuborilmadi."
    } finally {
        // Clears busy whether the request succeeded or threw.
        busy.value = false
    }
}
