/*
 * The selectable color templates, the composition local that carries the current one, the
 * GuardTheme wrapper that turns it into a dark Material3 scheme, and the short color names and
 * icons the screens draw with.
 */
package uz.englishguard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// The first entry is the default: MainActivity and GuardService fall back to "amethyst" and any
// unknown key resolves to it. Every accent is light enough to carry `ink` text on top.
val colorTemplates: List<ColorTemplate> = listOf(
    ColorTemplate("amethyst", "Ametist", Color(0xFFB79CFF), Color(0xFF8FD3FF)),
    ColorTemplate("ocean", "Okean", Color(0xFF5CC8FF), Color(0xFF7BE3C8)),
    ColorTemplate("lime", "Laym", Color(0xFFC6F05A), Color(0xFF8FE3B0)),
    ColorTemplate("sunset", "Shafaq", Color(0xFFFFA26B), Color(0xFFFFD36E)),
    ColorTemplate("rose", "Atirgul", Color(0xFFFF8FB1), Color(0xFFC9A6FF)),
)

val LocalTemplate = staticCompositionLocalOf { colorTemplates.first() }

// Accent-coloured highlights; follows the current template.
val lime: Color @Composable get() = GuardPalette.accent
// Dark text for accent and light surfaces; the same for every template.
val ink = Color(0xFF10131C)
val muted: Color = GuardPalette.mutedText
// Panel and row background; follows the current template.
val glass: Color @Composable get() = GuardPalette.surface
fun paper(): Color = GuardPalette.text

@Composable
fun GuardTheme(templateKey: String, content: @Composable () -> Unit) {
    // An unknown or stale key falls back to the first template, as GuardService does.
    val template = colorTemplates.firstOrNull { it.key == templateKey } ?: colorTemplates.first()
    val scheme = darkColorScheme(
        primary = template.accent,
        onPrimary = ink,
        secondary = template.secondary,
        onSecondary = ink,
        background = template.background,
        onBackground = GuardPalette.text,
        surface = template.surface,
        onSurface = GuardPalette.text,
        surfaceVariant = template.surface,
        onSurfaceVariant = GuardPalette.mutedText,
    )
    // LocalTemplate is provided outside MaterialTheme so GuardPalette already reads the new
    // template while the scheme is built; plain Text defaults to the light text color.
    CompositionLocalProvider(LocalTemplate provides template) {
        MaterialTheme(colorScheme = scheme) {
            CompositionLocalProvider(LocalContentColor provides GuardPalette.text, content = content)
        }
    }
}

/**
 * Draws one of the served Material icons: 1 back, 6 check, anything else the app placeholder (2).
 */
@Composable
fun GuardIcon(kind: Int, color: Color, modifier: Modifier = Modifier) {
    val vector = when (kind) {
        1 -> Icons.AutoMirrored.Rounded.ArrowBack
        6 -> Icons.Rounded.Check
        else -> Icons.Rounded.Apps
    }
    Icon(vector, contentDescription = null, modifier = modifier, tint = color)
}
