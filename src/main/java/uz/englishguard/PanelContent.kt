/*
 * Renders one quiz question panel inside a caller's column: a progress header with a close button,
 * the prompt, an answer field and a submit button. All state lives in caller-owned MutableState
 * objects, so every write here (answer text, feedback, revision, challengeStarted, today) is seen
 * by whoever else holds them. On submit it first checks whether the calendar date changed, and
 * only then lets store.answer judge the text against today's date.
 */
package uz.englishguard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Holds no state of its own; progress and questions are read-only snapshots, the rest are shared
 * holders.
 */
class PanelContent(
    private val question: Question,
    private val answer: MutableState<String>,
    private val store: StudyStore,
    private val progress: Int,
    private val questions: List<Question>,
    private val challengeStarted: MutableState<Boolean>,
    private val today: MutableState<LocalDate>,
    private val feedback: MutableState<String>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // progress is zero-based, so progress 0 with 5 questions shows 1 / 5.
            Text("SAVOL ${progress + 1} / ${questions.size}", modifier = Modifier.weight(1f), color = lime, fontSize = 11.sp, letterSpacing = 1.sp)
            TextButton({ challengeStarted.value = false }) { Text("Yopish") }
        }
        Text(question.prompt, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, lineHeight = 31.sp)
        OutlinedTextField(answer.value, { answer.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Inglizcha javobingiz") }, shape = RoundedCornerShape(18.dp))
        Button({
            // A new day started since the questions were loaded: refresh instead of checking the answer
            if (today.value != LocalDate.now()) {
                today.value = LocalDate.now()
                feedback.value = "Yangi kun boshlandi. Savollar yangilandi."
                // Returns before store.answer, so the typed text is kept and never judged against
                // a stale date.
                return@Button
            }
            if (store.answer(answer.value, today.value)) {
                answer.value = ""
                feedback.value = "To\u2018g\u2018ri javob!"
                // Bumped by one only on a correct answer, for example 3 becomes 4, giving
                // observers a change to react to.
                revision.intValue = revision.intValue + 1
            } else {
                // The answer field is left as typed so the user can edit it and retry.
                feedback.value = "Yana bir urinib ko\u2018ring. Siz buni bilasiz."
            }
        }, modifier = Modifier.fillMaxWidth().height(51.dp), enabled = answer.value.isNotBlank()) { Text("TINCHLANTIRISH") }
    }
}
