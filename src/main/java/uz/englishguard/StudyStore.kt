/*
 * Keeps study state in private SharedPreferences: cards as a JSON array, completed days as ISO
 * date strings, and per-day question lists and progress counters keyed by date. Question lists
 * come from StudyLogic.daily and are cached per day, and answer() steps through them in order.
 * Read-modify-write methods run under one shared lock and use synchronous commit, while the
 * settings properties save with apply.
 */
package uz.englishguard

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

class StudyStore(context: Context) {
    private val prefs = context.getSharedPreferences("study", Context.MODE_PRIVATE)

    /**
     * Reads without the lock. A missing uzbek field falls back to the optString default, but a
     * missing id or english throws.
     */
    fun cards(): List<Card> {
        val array = JSONArray(prefs.getString("cards", "[]"))
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Card(item.getString("id"), item.getString("english"), item.optString("uzbek"))
        }
    }

    /**
     * Returns how many cards were stored. A card is dropped when its normalized English matches a
     * stored card or an earlier card in the same batch, because existing.add returns false for
     * repeats. For example, three incoming cards where two normalize alike add 2.
     */
    fun add(cards: List<Card>): Int = synchronized(lock) {
        val current = cards()
        val existing = current.map { StudyLogic.normalize(it.english) }.toMutableSet()
        val added = cards.filter { existing.add(StudyLogic.normalize(it.english)) }
        val json = JSONArray()
        (current + added).forEach {
            json.put(JSONObject().put("id", it.id).put("english", it.english).put("uzbek", it.uzbek))
        }
        prefs.edit().putString("cards", json.toString()).commit()
        added.size
    }

    /**
     * Copies the stored set so callers never hold the preferences' own set.
     */
    fun completed(): Set<String> = prefs.getStringSet("completed", emptySet())!!.toSet()

    fun mergeCompleted(days: Set<String>): Boolean = synchronized(lock) {
        // Stores the union with the given days and returns whether the commit succeeded.
        prefs.edit().putStringSet("completed", completed() + days).commit()
    }

    fun isComplete(day: LocalDate = LocalDate.now()) = day.toString() in completed()

    // The day's questions are generated once and then kept, so they stay the same for the whole day.
    fun questions(day: LocalDate = LocalDate.now()): List<Question> = synchronized(lock) {
        val key = "questions_$day"
        val saved = prefs.getString(key, null)
        if (saved != null) {
            val array = JSONArray(saved)
            return@synchronized (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                Question(item.getString("prompt"), item.getString("answer"))
            }
        }
        return@synchronized StudyLogic.daily(cards(), day).also { questions ->
            if (questions.isNotEmpty()) {
                val array = JSONArray()
                questions.forEach { array.put(JSONObject().put("prompt", it.prompt).put("answer", it.answer)) }
                prefs.edit().putString(key, array.toString()).commit()
            }
        }
    }

    fun progress(day: LocalDate = LocalDate.now()) = prefs.getInt("progress_$day", 0)

    /**
     * Accepts only today's date and the answer to the current question. With 5 questions and
     * progress 4, a correct answer sets progress to 5 and completes the day. Later calls then find
     * no question and return false. Calling questions() inside the lock works because JVM monitors
     * are reentrant.
     */
    fun answer(input: String, day: LocalDate): Boolean = synchronized(lock) {
        if (day != LocalDate.now()) return@synchronized false
        val items = questions(day)
        val index = progress(day)
        val question = items.getOrNull(index) ?: return@synchronized false
        if (StudyLogic.normalize(input) != StudyLogic.normalize(question.answer)) return@synchronized false
        val editor = prefs.edit().putInt("progress_$day", index + 1)
        // Answering the last question marks the day as completed.
        if (index + 1 == items.size) editor.putStringSet("completed", completed() + day.toString())
        // Progress and completion are written in one commit, so they are saved together.
        editor.commit()
        true
    }

    /**
     * These settings save asynchronously with apply, outside the lock.
     */
    var selected: Set<String>
        get() = prefs.getStringSet("selected", emptySet())!!.toSet()
        set(value) { prefs.edit().putStringSet("selected", value).apply() }
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) { prefs.edit().putBoolean("enabled", value).apply() }
    var reminderHour: Int
        get() = prefs.getInt("reminderHour", 19)
        set(value) { prefs.edit().putInt("reminderHour", value).apply() }
    var lastReminder: String
        get() = prefs.getString("lastReminder", "")!!
        set(value) { prefs.edit().putString("lastReminder", value).apply() }

    companion object {
        /**
         * Kept in the companion, so every StudyStore instance in the process locks on the same
         * object.
         */
        private val lock = Any()
    }
}
