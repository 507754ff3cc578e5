/*
 * Small building blocks every screen shares: the rounded panel, section headings, the dismissible
 * feedback line, the home greeting with its account and settings buttons, and the template chooser.
 */
package uz.englishguard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier comes after the clip, so a clickable panel ripples inside the rounded
 * shape, and before the padding, so the whole panel is the touch target.
 */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(glass).then(modifier).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

@Composable
fun SectionHeading(title: String, trailing: String? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        if (trailing != null) Text(trailing, color = muted, fontSize = 12.sp)
    }
}

/**
 * Clearing the text hides the panel, since callers show it only while feedback is not blank.
 */
@Composable
fun FeedbackPanel(feedback: MutableState<String>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(feedback.value, Modifier.weight(1f), color = lime)
        TextButton({ feedback.value = "" }) { Text("Yopish", fontSize = 12.sp) }
    }
}

/**
 * A blank username (not signed in) gives the plain greeting.
 */
@Composable
fun TopGreeting(username: String, onAccount: () -> Unit, onSettings: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(if (username.isBlank()) "Salom!" else "Salom, $username!", fontSize = 25.sp, fontWeight = FontWeight.Bold)
            Text("Bugun ham bir qadam olg‘a.", color = muted, fontSize = 13.sp)
        }
        IconButton(onAccount, Modifier.size(40.dp).background(Color.White.copy(.06f), CircleShape)) {
            Icon(Icons.Rounded.Person, "Mening hisobim", tint = paper())
        }
        IconButton(onSettings, Modifier.padding(start = 8.dp).size(40.dp).background(Color.White.copy(.06f), CircleShape)) {
            Icon(Icons.Rounded.Settings, "Sozlamalar", tint = paper())
        }
    }
}

/**
 * One row per template with its two colors as a swatch; the current one is tinted and checked.
 * Choosing only reports the key, the caller applies and stores it.
 */
@Composable
fun ThemePanel(template: String, changeTheme: (String) -> Unit) {
    colorTemplates.forEach { choice ->
        val current = choice.key == template
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(if (current) choice.accent.copy(.12f) else Color.Transparent)
                .selectable(current, role = Role.RadioButton) { changeTheme(choice.key) }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(28.dp).background(Brush.linearGradient(listOf(choice.accent, choice.secondary)), CircleShape))
            Text(
                choice.name,
                Modifier.weight(1f).padding(start = 12.dp),
                fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal
            )
            if (current) GuardIcon(6, choice.accent, Modifier.size(20.dp))
        }
    }
}
