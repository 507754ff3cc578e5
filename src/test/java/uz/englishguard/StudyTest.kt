/*
 * Compose tests of the study screens of MainActivity: saving English sentences as cards, importing
 * PDFs, the daily challenge and its change of day, and the results view, plus direct checks of
 * StudyLogic and StudyStore. Helpers find nodes by visible text. type replaces a field's whole
 * text, and save and answer type and then press the button. dailyChallenge moves the default time
 * zone, which zone restores after each test.
 */
package uz.englishguard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.time.LocalDate
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w420dp-h1000dp")
class StudyTest {
    @get:Rule val c = createAndroidComposeRule<MainActivity>()
    /**
     * Builds a new StudyStore on each read, on the current activity, which changes after recreate.
     */
    private val store get() = StudyStore(c.activity)
    private fun tap(text: String) = c.onNodeWithText(text).performScrollTo().performClick()
    private fun see(text: String) = c.onNodeWithText(text, substring = true).assertExists()
    private fun type(label: String, text: String) = c.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun save(text: String) = type("Inglizcha gaplar", text).also { tap("Saqlash") }
    private fun answer(text: String) = type("Inglizcha javobingiz", text).also { tap("TINCHLANTIRISH") }
    private fun top(text: String) = c.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * setDefault(null) makes the JVM fall back to its original zone, which undoes dailyChallenge's
     * change.
     */
    @After fun zone() = TimeZone.setDefault(null)
    /**
     * Dates counted back from 2024-05-06 as ISO text, so days(0, 1) gives 2024-05-06 and
     * 2024-05-05.
     */
    private fun days(vararg back: Long) = back.map { LocalDate.of(2024, 5, 6).minusDays(it).toString() }.toSet()

    @Test fun materials() {
        tap("0 ta gap")
        see("0 ta")
        save("I am ready. She reads books!")
        see("2 ta gap saqlandi.")
        // "i am READY" repeats a saved sentence up to case and punctuation, so only "We go home"
        // counts and keeps the text after " - " as its translation: 2 + 1 = 3 cards.
        save("i am READY\nWe go home - Biz uyga boramiz")
        see("1 ta gap saqlandi.")
        see("3 ta")
        see("Biz uyga boramiz")
        assertTrue(top("We go home") < top("She reads books!") && top("She reads books!") < top("I am ready."))
        type("Inglizcha gaplar", "  ")
        c.onNodeWithText("Saqlash").assertIsNotEnabled()
        // " ?! " holds no sentence text, so nothing is saved and the count stays at 3.
        save(" ?! ")
        see("0 ta gap saqlandi.")
        assertEquals(3, store.cards().size)
    }

    @Test fun pdfImport() {
        val a = c.activity
        // PDFBox needs its resources loaded before a document or font is made.
        PDFBoxResourceLoader.init(a)
        // Writes a one-page PDF holding text, or an empty page for null, then answers the app's
        // open-document request with that file's URI as a successful result.
        fun pick(name: String, text: String?) {
            val file = File(a.cacheDir, name)
            PDDocument().use { doc ->
                val page = PDPage().also(doc::addPage)
                if (text != null) PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f); it.showText(text); it.endText()
                }
                doc.save(file)
            }
            tap("PDF yuklash")
            val request = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        tap("0 ta gap")
        pick("a.pdf", "The sky is blue. Birds can fly.")
        c.waitUntil(10_000) { c.onAllNodesWithText("PDF saqlandi.", substring = true).fetchSemanticsNodes().isNotEmpty() }
        c.onNodeWithText("Inglizcha gaplar").assert(hasText("The sky is blue. Birds can fly."))
        val saved = File(a.filesDir, "pdfs").list()!!.single()
        see("Saqlangan PDFlar"); see(saved)
        tap("Saqlash")
        see("2 ta gap saqlandi.")
        // A page without text brings the no-text message, yet its file is still kept, which makes
        // 2 stored files.
        pick("b.pdf", null)
        c.waitUntil(10_000) { c.onAllNodesWithText("Matn topilmadi", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, File(a.filesDir, "pdfs").list()!!.size)
        c.onAllNodesWithText("Ochish")[0].performScrollTo().performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data.toString().startsWith("content://uz.englishguard.files/pdfs/"))
        // From here Robolectric starts only intents that some installed activity handles, so
        // viewing fails and the app must show its no-viewer message.
        shadowOf(a.application).checkActivities(true)
        c.onAllNodesWithText("Ochish")[0].performScrollTo().performClick()
        see("PDF ochadigan ilova topilmadi.")
    }

    @Test fun dailyChallenge() {
        // UTC-12 and UTC+12 always differ by exactly one day; switching between them is "the next day".
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
        // The activity is recreated under the new zone.
        c.activityRule.scenario.recreate()
        tap("Gap qo‘shish")
        see("Materiallar")
        save("I am ready - Men tayyorman\nGood morning.")
        c.onAllNodes(hasClickAction())[0].performScrollTo().performClick()
        see("0 / 2"); tap("Boshlash")
        var q = store.questions()
        see("SAVOL 1 / 2"); see(q[0].prompt)
        answer("wrong")
        see("Yana bir urinib ko‘ring.")
        c.onNodeWithText("Inglizcha javobingiz").assert(hasText("wrong"))
        answer(q[0].answer)
        see("To‘g‘ri javob!"); see("SAVOL 2 / 2"); see(q[1].prompt)
        // Moving to UTC+12 puts the date a day ahead mid-challenge, so the next answer meets a new
        // day and the questions reload.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-12"))
        answer(q[1].answer)
        see("Yangi kun boshlandi. Savollar yangilandi.")
        q = store.questions()
        see("SAVOL 1 / 2"); see(q[0].prompt)
        answer(q[0].answer); answer(q[1].answer)
        see("Bugungi savollar bajarildi. Ilovalar ochiq.")
        see("1 kun ketma-ket"); see("Natijalarni ko‘rish")
        assertTrue(store.isComplete())
    }

    @Test fun results() {
        val today = LocalDate.now()
        // Done 1, 2, 4 and 20 days ago but not today, so the streak tapped below is 2. The "4 kun"
        // and "40" checks follow from the four done days and the 40 cards.
        val done = listOf(1L, 2L, 4L, 20L).map { today.minusDays(it).toString() }.toSet()
        store.mergeCompleted(done)
        store.add((1..40).map { Card("$it", "Line $it") })
        c.activityRule.scenario.recreate()
        tap("2 kun ketma-ket")
        see("Davom etamiz!")
        listOf("2 kun", "4 kun", "40").forEach { c.onNodeWithText(it).assertExists() }
        val monday = today.minusDays(today.dayOfWeek.value - 1L)
        // The week runs Monday to Sunday, and the expected count is how many of its days are in
        // done.
        see("${(0L..6L).count { monday.plusDays(it).toString() in done }} / 7")
        c.onAllNodesWithText("Bajarildi").assertCountEquals(4)
        c.onAllNodesWithText("O‘tkazib yuborildi").assertCountEquals(10)
        see("Bajarilmadi")
    }

    @Test fun studyLogic() {
        // normalize trims, lowercases, collapses spaces, turns curly apostrophes into ' and drops
        // punctuation such as !, comma and full stop.
        assertEquals("don't stop", StudyLogic.normalize("  Don’t   STOP!! "))
        assertEquals("o'zbek tili", StudyLogic.normalize("O‘zbek, tili."))
        val day = LocalDate.of(2024, 5, 6)
        val cards = (1..7).map { Card("$it", "Sentence $it", if (it % 2 == 0) "Gap $it" else "") }
        val daily = StudyLogic.daily(cards, day)
        // Five questions from seven cards, the same whatever the card order; with two cards, both
        // are asked.
        assertEquals(5, daily.size)
        assertEquals(daily, StudyLogic.daily(cards.reversed(), day))
        assertEquals(2, StudyLogic.daily(cards.take(2), day).size)
        // Cards with a translation may be asked as translations, and the rest as copying the
        // English.
        assertTrue(daily.all { it.prompt == "Yozing: ${it.answer}" || it.prompt.startsWith("Tarjima qiling: Gap") })
        // Day after day the questions rotate: in a month each of eight cards is asked.
        val eight = (1..8).map { Card("$it", "Sentence $it") }
        assertEquals(8, (0L until 30L).flatMap { StudyLogic.daily(eight, day.plusDays(it)) }.distinct().size)
        // The store keeps the day's questions even when cards are added later.
        val store = StudyStore(c.activity)
        store.add(cards.take(3))
        val kept = store.questions(day)
        store.add(cards)
        assertEquals(kept, store.questions(day))
        // The streak counts back from today, or from yesterday when today is not done. {0,1,2}
        // gives 3 and {1,2} gives 2. The gap at day 1 stops {0,2,3} at 1, and {2,3} gives 0.
        assertEquals(3, StudyLogic.streak(days(0, 1, 2), day))
        assertEquals(2, StudyLogic.streak(days(1, 2), day))
        assertEquals(1, StudyLogic.streak(days(0, 2, 3), day))
        assertEquals(0, StudyLogic.streak(days(2, 3), day))
    }
}
