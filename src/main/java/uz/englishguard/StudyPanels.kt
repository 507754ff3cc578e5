package uz.englishguard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

// Monday first, as DayOfWeek.value counts 1..7.
private val weekDays = listOf("Du", "Se", "Ch", "Pa", "Ju", "Sh", "Ya")

/**
 * The home "daily card". The button text follows the state: a finished day leads to results, no
 * questions (no cards) leads to adding sentences, otherwise the challenge starts or continues.
 */
@Composable
fun DailyHero(streak: Int, progress: Int, total: Int, complete: Boolean, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(top = 6.dp), RoundedCornerShape(28.dp), color = lime) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("BUGUNGI DARS", Modifier.weight(1f), color = ink.copy(.65f), fontSize = 11.sp, letterSpacing = 1.sp)
                Text("$streak kun", color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Text("Bugungi challenge", color = ink, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                when {
                    complete -> "Bugungi savollar bajarildi. Ilovalar ochiq."
                    total == 0 -> "Challenge uchun avval gaplar qo‘shing."
                    else -> "Savollarga javob bering, keyin ilovalar ochiladi."
                },
                color = ink.copy(.7f), fontSize = 13.sp
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // total 0 would divide by zero, so it shows an empty bar.
                val fraction = if (total > 0) (progress.toFloat() / total).coerceIn(0f, 1f) else 0f
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.weight(1f).height(6.dp),
                    color = ink,
                    trackColor = ink.copy(.15f)
                )
                Text("$progress / $total", Modifier.padding(start = 12.dp), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Button(
                onClick,
                Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ink, contentColor = Color.White)
            ) {
                Text(
                    when {
                        complete -> "Natijalarni ko‘rish"
                        total == 0 -> "Gap qo‘shish"
                        progress == 0 -> "Boshlash"
                        else -> "Davom etish"
                    },
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Label of the practice button (tab 8).
@Composable
fun ChallengeButtonLabel() = IconLabel("Mashqlar") { Icon(Icons.Rounded.School, null, Modifier.size(18.dp)) }

// Label of the live battle button (tab 6).
@Composable
fun ProgressButtonLabel() = IconLabel("Jonli battle") { Icon(Icons.Rounded.Bolt, null, Modifier.size(18.dp)) }

@Composable
private fun IconLabel(text: String, icon: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The seven days (Monday to Sunday) of day's week; completed days get a filled circle with a check
 * and day itself is ringed.
 */
@Composable
fun WeekProgress(day: LocalDate, completed: Set<String>) {
    val monday = day.minusDays(day.dayOfWeek.value - 1L)
    val week = (0L until 7L).map { monday.plusDays(it) }
    SectionHeading("Bu hafta", "${week.count { it.toString() in completed }} / 7")
    Panel {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            week.forEachIndexed { index, date ->
                val done = date.toString() in completed
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(weekDays[index], color = if (date == day) lime else muted, fontSize = 11.sp)
                    Box(
                        Modifier.size(34.dp).background(if (done) lime else Color.White.copy(.06f), CircleShape)
                            .then(if (date == day && !done) Modifier.border(1.5.dp, lime, CircleShape) else Modifier),
                        contentAlignment = Alignment.Center
                    ) {
                        if (done) GuardIcon(6, ink, Modifier.size(18.dp))
                        else Text("${date.dayOfMonth}", color = muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

// Label of the materials button on home.
@Composable
fun ChallengeCardsLabel(cards: List<Card>) {
    Text("${cards.size} ta gap", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// Label of the results button on home; reads today's state so a new date updates it.
@Composable
fun ProgressLabel(completed: Set<String>, today: MutableState<LocalDate>) {
    Text("${StudyLogic.streak(completed, today.value)} kun ketma-ket", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Typed or imported text becomes cards: one per sentence, with an optional Uzbek part after
 * " - ", " — " or " = " on the same line. The store drops sentences it already has, and the
 * feedback tells how many were actually stored.
 */
@Composable
fun ColumnScope.ChallengeCreator(
    input: MutableState<String>,
    store: StudyStore,
    pdfPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    busy: MutableState<Boolean>,
    feedback: MutableState<String>,
    revision: MutableIntState
) {
    Text("Yangi gaplar", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text("Har bir gap alohida saqlanadi. Tarjimani shu qatorda \" - \" dan keyin yozing: I am ready - Men tayyorman", color = muted, fontSize = 12.sp)
    OutlinedTextField(
        input.value,
        { input.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Inglizcha gaplar") },
        minLines = 4,
        shape = RoundedCornerShape(18.dp)
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        Button({
            val cards = splitCards(input.value)
            // Nothing to split (only punctuation) stores nothing, but still reports and clears.
            val stored = if (cards.isEmpty()) 0 else store.add(cards)
            feedback.value = "$stored ta gap saqlandi."
            input.value = ""
            revision.intValue++
        }, Modifier.weight(1f), enabled = input.value.isNotBlank()) { Text("Saqlash") }
        OutlinedButton({
            // busy is cleared by the picker's result (runPdfImport), or here when no picker exists.
            busy.value = true
            try {
                pdfPicker.launch(arrayOf("application/pdf"))
            } catch (e: ActivityNotFoundException) {
                busy.value = false
                feedback.value = "Fayl tanlash oynasi topilmadi."
            }
        }, Modifier.weight(1f), enabled = !busy.value) { Text("PDF yuklash") }
    }
    if (busy.value) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CircularProgressIndicator(Modifier.size(18.dp), color = lime, strokeWidth = 2.dp)
        Text("PDF o‘qilmoqda…", color = muted, fontSize = 13.sp)
    }
}

private val separator = Regex(" [-—=] ")
// Splits after . ! ? or … (and a closing quote or bracket) followed by spaces; the mark stays.
private val sentenceEnd = Regex("(?<=[.!?…][\"'”’)]?)\\s+")

/**
 * Each line is split at its first separator; the sentences before it become cards and the Uzbek
 * part belongs to the last of them (the one written next to it). Lines without text are dropped.
 */
private fun splitCards(text: String): List<Card> = text.lines().flatMap { line ->
    val match = separator.find(line)
    val english = if (match == null) line else line.substring(0, match.range.first)
    val uzbek = match?.let { line.substring(it.range.last + 1).trim() }.orEmpty()
    val sentences = english.split(sentenceEnd).map { it.trim() }.filter { StudyLogic.normalize(it).isNotEmpty() }
    sentences.mapIndexed { index, sentence ->
        Card(UUID.randomUUID().toString(), sentence, if (index == sentences.lastIndex) uzbek else "")
    }
}

// One card in the materials list: English in bold, the Uzbek part below when there is one.
@Composable
fun CardPanel(card: Card) {
    Text(card.english, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    if (card.uzbek.isNotBlank()) Text(card.uzbek, color = muted, fontSize = 13.sp)
}

/**
 * The last 14 days, today first, each marked done or not. Today not done yet reads "Bajarilmadi";
 * an earlier day not done was skipped.
 */
@Composable
fun HistoryListPanel(completed: Set<String>, today: MutableState<LocalDate>) {
    val format = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    (0L until 14L).forEach { back ->
        val day = today.value.minusDays(back)
        if (back > 0) HorizontalDivider(color = Color.White.copy(.06f))
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(day.format(format), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    when (back) { 0L -> "Bugun"; 1L -> "Kecha"; else -> weekDays[day.dayOfWeek.value - 1] },
                    color = muted, fontSize = 11.sp
                )
            }
            if (day.toString() in completed) {
                GuardIcon(6, lime, Modifier.size(16.dp))
                Text("Bajarildi", Modifier.padding(start = 6.dp), color = lime, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            } else Text(if (back == 0L) "Bajarilmadi" else "O‘tkazib yuborildi", color = muted, fontSize = 13.sp)
        }
    }
}

/**
 * Saved PDFs under files/pdfs, each opened in another app through the FileProvider
 * "uz.englishguard.files" with read permission granted for that one file.
 */
@Composable
fun ColumnScope.PdfListPanel(pdfs: List<File>, activity: MainActivity, feedback: MutableState<String>) {
    Text("Saqlangan PDFlar", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    pdfs.forEach { file ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(end = 9.dp)) {
                Text(file.name, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${(file.length() + 1023) / 1024} KB", color = muted, fontSize = 11.sp)
            }
            OutlinedButton({
                try {
                    val uri = FileProvider.getUriForFile(activity, "uz.englishguard.files", file)
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    )
                } catch (e: ActivityNotFoundException) {
                    feedback.value = "PDF ochadigan ilova topilmadi."
                } catch (e: IllegalArgumentException) {
                    // The file lies outside the paths the FileProvider shares.
                    feedback.value = "PDF ochilmadi."
                }
            }) { Text("Ochish") }
        }
    }
}
