/*
 * Holds an id, English text and an uzbek value that callers may omit.
 */
package uz.englishguard

data class Card(
    val id: String,
    val english: String,
    val uzbek: String = ""
)
