/*
 * Holds one daily question: its prompt and expected answer.
 */
package uz.englishguard

data class Question(val prompt: String, val answer: String)
