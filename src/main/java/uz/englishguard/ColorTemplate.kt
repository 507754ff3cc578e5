/*
 * Describes one selectable color theme, with shared default background and surface colors.
 */
package uz.englishguard

import androidx.compose.ui.graphics.Color

data class ColorTemplate(
    val key: String,
    val name: String,
    val accent: Color,
    val secondary: Color,
    val background: Color = Color(0xFF0C101A),
    val surface: Color = Color(0xFF191F2D),
)
