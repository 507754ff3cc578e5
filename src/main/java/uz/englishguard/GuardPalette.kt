/*
 * Exposes theme colors to composables: background, surface, accent and secondary follow the
 * template in LocalTemplate, while both text colors stay fixed for every template.
 */
package uz.englishguard

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object GuardPalette {
    val background @Composable get() = LocalTemplate.current.background
    val surface @Composable get() = LocalTemplate.current.surface
    val accent @Composable get() = LocalTemplate.current.accent
    val secondary @Composable get() = LocalTemplate.current.secondary
    val text = Color(0xFFF2F3FC)
    val mutedText = Color(0xFFA6ADBF)
}
