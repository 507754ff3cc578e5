/*
 * Holds a label, a package name and an optional bitmap icon.
 */
package uz.englishguard

import android.graphics.Bitmap

data class AppChoice(
    val label: String,
    val packageName: String,
    val icon: Bitmap?
)
