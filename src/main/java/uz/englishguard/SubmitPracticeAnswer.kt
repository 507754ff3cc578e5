/*
 * Submits a practice answer off the main thread, shows feedback from the reply's correct flag,
 * then stores the reply in quiz.
 */
package uz.englishguard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitPracticeAnswer(
    cloud: CloudClient,
    current: JSONObject,
    i: Int,
    message: MutableState<String>,
    quiz: MutableState<JSONObject?>,
) {
    // Failures propagate to the caller with message and quiz untouched.
    val result = withContext(Dispatchers.IO) { practiceAnswer(cloud, current, i) }
    message.value = if (result.getBoolean("correct"))
        "To‘g‘ri!"
    else
        "To‘g‘ri javob: ${result.getString("correctAnswer")}"
    quiz.value = result
}
