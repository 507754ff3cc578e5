/*
 * Imports a picked PDF into screen state: readPdfText supplies its trimmed text, which replaces
 * the input and picks a feedback message; busy is cleared however the import ends.
 */
package uz.englishguard

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun runPdfImport(
    activity: MainActivity,
    uri: Uri,
    input: MutableState<String>,
    feedback: MutableState<String>,
    revision: MutableIntState,
    busy: MutableState<Boolean>
) {
    try {
        val extracted = readPdfText(activity, uri)
        input.value = extracted
        feedback.value = if (extracted.isBlank()) {
            "PDF saqlandi. Matn topilmadi: skan PDF uchun OCR hali yo‘q. Gaplarni qo‘lda kiriting."
        } else {
            "PDF saqlandi. Matnni tekshirib, kerakli gaplarni saqlang."
        }
        // Reached only when reading succeeded, so a failure leaves input and revision unchanged.
        revision.intValue += 1
    } catch (e: Exception) {
        // importPdf throws with Uzbek messages, shown as they are; the fallback covers exceptions
        // without a message.
        feedback.value = e.message ?: "PDF o‘qilmadi. Boshqa faylni sinab ko‘ring."
    } finally {
        busy.value = false
    }
}
