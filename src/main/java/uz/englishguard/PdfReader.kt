package uz.englishguard

import android.net.Uri
import android.provider.OpenableColumns
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Running importPdf on the IO dispatcher keeps file work off the calling thread.
 */
internal suspend fun readPdfText(activity: MainActivity, uri: Uri): String = withContext(Dispatchers.IO) {
    importPdf(activity, uri)
}

/**
 * Copies the picked document into files/pdfs under its own name (made safe, with a .pdf ending and
 * a " (2)"-style suffix instead of overwriting), then returns its text, trimmed. A file PDFBox
 * cannot read is deleted again, so only readable PDFs are listed. Messages are Uzbek because the
 * caller shows them as feedback.
 */
fun importPdf(activity: MainActivity, uri: Uri): String {
    val dir = File(activity.filesDir, "pdfs").apply { mkdirs() }
    // The provider may not know a display name; the time keeps the name unique then.
    val shown = runCatching {
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()
    val base = shown.orEmpty().replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim()
        .replace(Regex("(?i)\\.pdf$"), "").trim().ifBlank { "pdf_${System.currentTimeMillis()}" }
    var file = File(dir, "$base.pdf")
    var copy = 2
    while (file.exists()) file = File(dir, "$base (${copy++}).pdf")
    // A revoked permission or a vanished document throws with an English message; ours replaces it.
    val stream = try {
        activity.contentResolver.openInputStream(uri)
    } catch (e: Exception) {
        throw IllegalStateException("PDF ochilmadi: fayl o‘qilmadi.", e)
    } ?: throw IllegalStateException("PDF ochilmadi: fayl o‘qilmadi.")
    try {
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
    } catch (e: IOException) {
        file.delete()
        throw IOException("PDF saqlanmadi. Qaytadan urinib ko‘ring.", e)
    }
    return try {
        PDDocument.load(file).use { PDFTextStripper().getText(it) }.trim()
    } catch (e: Exception) {
        file.delete()
        throw IOException("PDF o‘qilmadi. Boshqa faylni sinab ko‘ring.", e)
    }
}
