package uz.englishguard

import java.time.LocalDate
import kotlin.random.Random

object StudyLogic {
    private val apostrophes = Regex("[’‘`´ʼ]")
    // Everything but letters, combining marks, digits, spaces and the apostrophe counts as punctuation.
    private val punctuation = Regex("[^\\p{L}\\p{M}\\p{N}\\s\\p{Z}']")
    private val spaces = Regex("[\\s\\p{Z}]+")

    /**
     * Case, spacing, punctuation and apostrophe forms do not matter, so "Don’t  stop!" and
     * "don't stop" give the same text.
     */
    fun normalize(text: String): String = text.lowercase()
        .replace(apostrophes, "'")
        .replace(punctuation, "")
        .replace(spaces, " ")
        .trim()

    /**
     * At most five questions for the day. The cards are sorted by id and shuffled with the day as
     * the seed, so the same cards and day always give the same questions, in the same order.
     * Kotlin's Random mixes the seed, so the cards take turns from day to day (java.util.Random's
     * first draw barely changes between neighbouring days).
     */
    fun daily(cards: List<Card>, day: LocalDate): List<Question> = cards
        .filter { it.english.isNotBlank() }
        .sortedBy { it.id }
        .shuffled(Random(day.toEpochDay()))
        .take(5)
        .map { card ->
            // With a translation the user translates it back; without one they type the sentence.
            val prompt = if (card.uzbek.isNotBlank()) "Tarjima qiling: ${card.uzbek.trim()}" else "Yozing: ${card.english.trim()}"
            Question(prompt, card.english.trim())
        }

    /**
     * Counts completed days (ISO dates) backwards from today; when today is not done yet the count
     * starts from yesterday, so an unfinished today does not break the streak.
     */
    fun streak(completed: Set<String>, today: LocalDate): Int {
        var day = if (today.toString() in completed) today else today.minusDays(1)
        var count = 0
        while (day.toString() in completed) {
            count++
            day = day.minusDays(1)
        }
        return count
    }
}
